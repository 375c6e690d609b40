package elements;

/**
 * Head of a doubly linked chain of ChainNode (sparks, shots, debris). Nodes are added at the head;
 * callers never depend on the order.
 */
public class ElementList {
	public ChainNode head = null;

	public final void add(ChainNode node) {
		node.prev = null;
		node.next = head;
		if (head != null)
			head.prev = node;
		head = node;
	}

	/**
	 * Unlinks the node and nulls both its links, so callers must read next first. A node that is
	 * not in this list (no prev and not the head) is left alone.
	 */
	public final void remove(ChainNode node) {
		if (node.prev != null)
			node.prev.next = node.next;
		else if (head == node)
			head = node.next;
		else
			return;
		if (node.next != null)
			node.next.prev = node.prev;
		node.next = null;
		node.prev = null;
	}

	public final void clear() {
		ChainNode node = head;
		while (node != null) {
			ChainNode next = node.next;
			node.next = null;
			node.prev = null;
			node = next;
		}
		head = null;
	}
}

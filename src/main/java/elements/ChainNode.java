/*
 * Doubly linked list node holding only its next and previous links.
 */
package elements;

public class ChainNode {
    public ChainNode next = null;
    public ChainNode prev = null;
}

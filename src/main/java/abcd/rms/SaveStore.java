package abcd.rms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The two save slots, one RecordStore each ("save0", "save1"). A save is five records in a fixed
 * order: 1 header (stage and position), 2 equipment slots, 3 stats, 4 missions and flags, 5 item
 * store. Each record is a list of arrays, each array an int count followed by its ints.
 * Nothing here throws a checked exception: RMS errors on writing are printed, and a read of an
 * empty slot or a failed read returns null.
 */
public final class SaveStore {
	private static final int HEADER = 1;
	private static final int ITEMS = 2;
	private static final int STATS = 3;
	private static final int MISSIONS = 4;
	private static final int STORE = 5;

	// Slot the next read or commit uses; reads follow a change without a new open.
	public int slot = 0;
	// Records written since setSlot, by record id; commit stores them.
	private byte[][] pending = new byte[STORE + 1][];
	private RecordStore store = null;
	// Slot the open store belongs to.
	private int storeSlot = -1;

	public final void setSlot(int n) {
		slot = n;
	}

	public final void writeHeader(int[] header) {
		pending[HEADER] = encode(new int[][] { header });
	}

	public final void writeItems(int[] items) {
		pending[ITEMS] = encode(new int[][] { items });
	}

	public final void writeStats(int[][] stats) {
		pending[STATS] = encode(stats);
	}

	public final void writeMissions(int[] missions, int[] flags) {
		pending[MISSIONS] = encode(new int[][] { missions, flags });
	}

	public final void writeStore(int[] storeSlots) {
		pending[STORE] = encode(new int[][] { storeSlots });
	}

	/** Writes the five records to the slot's store and closes it. */
	public final void commit() {
		try {
			RecordStore rs = RecordStore.openRecordStore("save" + slot, true);
			try {
				// A slot holds either no records or all five, so ids 1 to 5 are replaced in place.
				boolean empty = rs.getNumRecords() == 0;
				for (int id = HEADER; id <= STORE; id++) {
					if (empty) {
						rs.addRecord(pending[id], 0, pending[id].length);
					} else {
						rs.setRecord(id, pending[id], 0, pending[id].length);
					}
				}
			} finally {
				rs.closeRecordStore();
			}
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}

	public final void open(int n) {
		slot = n;
		openStore();
	}

	/** Five rows of six values, or null when the slot holds no save. */
	public final int[][] readStats() {
		return readRecord(STATS);
	}

	public final int[] readHeader() {
		return first(readRecord(HEADER));
	}

	public final int[] readItems() {
		return first(readRecord(ITEMS));
	}

	public final int[] readStore() {
		return first(readRecord(STORE));
	}

	/** [0] mission values, [1] flags. */
	public final int[][] readMissionState() {
		return readRecord(MISSIONS);
	}

	public final void close() {
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (RecordStoreException e) {
			}
			store = null;
		}
		storeSlot = -1;
	}

	// Opens the current slot's store if another or none is open; store stays null for an empty slot.
	private void openStore() {
		if (storeSlot == slot) {
			return;
		}
		close();
		storeSlot = slot;
		try {
			store = RecordStore.openRecordStore("save" + slot, false);
		} catch (RecordStoreException e) {
			// RecordStoreNotFoundException: the slot was never saved.
			store = null;
		}
	}

	private int[][] readRecord(int id) {
		openStore();
		try {
			if (store == null || store.getNumRecords() < STORE) {
				return null;
			}
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
			int[][] arrays = new int[in.readInt()][];
			for (int i = 0; i < arrays.length; i++) {
				arrays[i] = new int[in.readInt()];
				for (int j = 0; j < arrays[i].length; j++) {
					arrays[i][j] = in.readInt();
				}
			}
			return arrays;
		} catch (RecordStoreException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
	}

	private static int[] first(int[][] arrays) {
		return arrays == null ? null : arrays[0];
	}

	// Record layout: int array count, then per array int length and its ints.
	private static byte[] encode(int[][] arrays) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeInt(arrays.length);
			for (int i = 0; i < arrays.length; i++) {
				out.writeInt(arrays[i].length);
				for (int j = 0; j < arrays[i].length; j++) {
					out.writeInt(arrays[i][j]);
				}
			}
		} catch (IOException e) {
			// Writing to memory does not fail.
		}
		return bytes.toByteArray();
	}
}

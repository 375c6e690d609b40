package elements;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * The mission table: count numbered story values, keyed "1" to "count". Entries 1 to 15 are the
 * quests of the quest log (0 not taken, 1 taken, 2 done); the rest are free story values for the
 * scripts. The layout of /script/mission.bin is in the comment on load.
 */
public final class Mission {
	public int count = 0;
	// String "n" -> SaveEntry; every key from "1" to "count" exists once load has run.
	public Hashtable entries = new Hashtable();

	/**
	 * Reads a big-endian int count, then count ints, the start values of entries "1" to "count".
	 * Saves write count values back, so count must never shrink once saves exist.
	 */
	public final void load(String path) throws IOException {
		DataInputStream in = new DataInputStream(ui.game.GameCanvas.openResource(getClass(), path));
		try {
			count = in.readInt();
			for (int i = 1; i <= count; i++) {
				entries.put(Integer.toString(i), new SaveEntry(in.readInt()));
			}
		} finally {
			in.close();
		}
	}
}

package abcd.rms;

import static org.junit.Assert.*;

import org.junit.Test;

import abcd.PlayerTest;

/** The save slots on the headless device's memory RMS, once the MIDlet runs. */
public class SaveStoreTest extends PlayerTest {
	private static void save(int slot, int v) {
		SaveStore s = new SaveStore();
		s.setSlot(slot);
		s.writeHeader(new int[] { 7, 1, 2, 3, 4, 5, 6, v });
		s.writeItems(new int[] { v, -1, 12 });
		s.writeStats(new int[][] { { v, 1, 2, 3, 4, 5 }, { 28, 0, 0, 5, 10, -1 }, { 13, 5, 9, 2026, 12, 17 },
				{ 0, 0, 0, -1, -1, -1 }, { 5, 80, 0, 200, 80, 0 } });
		s.writeMissions(new int[] { 1, 2, v }, new int[] { 0, v, 0, 3 });
		s.writeStore(new int[] { -1, 51, v });
		s.commit();
	}

	@Test
	public void everyRecordRoundTripsAndAnEmptySlotReadsNull() throws Exception {
		SaveStore s = new SaveStore();
		s.open(0);
		assertNull(s.readStats());
		assertNull(s.readHeader());
		assertNull(s.readItems());
		assertNull(s.readStore());
		assertNull(s.readMissionState());
		s.close();

		save(1, 99);
		// A slot written a second time keeps only the new values (records replaced in place).
		save(1, 42);
		s.open(1);
		assertArrayEquals(new int[] { 7, 1, 2, 3, 4, 5, 6, 42 }, s.readHeader());
		assertArrayEquals(new int[] { 42, -1, 12 }, s.readItems());
		int[][] stats = s.readStats();
		assertEquals(5, stats.length);
		assertArrayEquals(new int[] { 42, 1, 2, 3, 4, 5 }, stats[0]);
		assertArrayEquals(new int[] { 13, 5, 9, 2026, 12, 17 }, stats[2]);
		assertArrayEquals(new int[] { 5, 80, 0, 200, 80, 0 }, stats[4]);
		int[][] missions = s.readMissionState();
		assertArrayEquals(new int[] { 1, 2, 42 }, missions[0]);
		assertArrayEquals(new int[] { 0, 42, 0, 3 }, missions[1]);
		assertArrayEquals(new int[] { -1, 51, 42 }, s.readStore());
		// The same store follows a change of slot, as the summary readers use it.
		s.slot = 0;
		assertNull(s.readStats());
		s.slot = 1;
		assertEquals(28, s.readStats()[1][0]);
		s.close();
	}
}

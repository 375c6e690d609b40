/*
 * Tests saving and loading through the in-game menu and the main menu's slot screen, run in name
 * order so that each test starts from the screen and game state the previous one left. The first
 * test sees both slots empty from the main menu. The second starts a new game, sets distinct
 * progress, records the hero's spot and saves to slot 0. The third scrambles that progress and
 * loads slot 0 back. The last saves to slot 1, returns to the main menu and loads from there. The
 * static `menu` and `spot` carry state between tests, and the helpers drive everything by key
 * codes.
 */
package ui.game;

import static org.junit.Assert.*;

import java.util.Calendar;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import abcd.GameConfig;
import abcd.PlayerTest;
import elements.Flags;
import elements.GameProgress;
import elements.SaveEntry;
import elements.TileMap;
import ui.menu.MenuScreen;

/** Saving and loading in the game and from the main menu (headless memory RMS). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveGameTest extends PlayerTest {
	/**
	 * Opened in the first test and reused by the second, which starts its game from the list the
	 * first test left showing; the last test replaces it.
	 */
	static MenuScreen menu;
	static int[] spot; // hero x, y, frame, scroll x, scroll y of the saved game

	/**
	 * Unboxes a private int field read through the inherited reflective `field` helper.
	 */
	static int num(Object o, String f) throws Exception {
		return ((Integer) field(o, f)).intValue();
	}

	static GameCanvas gameMenu() throws Exception {
		return ((GameScreen2) screen()).gameMenu;
	}

	static SaveEntry quest(int n) {
		return (SaveEntry) GameScreen2.mission.entries.get(Integer.toString(n));
	}

	/**
	 * Scroll is counted in 24-pixel tiles plus a pixel offset, so scrollX 3 with pixelX 5 gives
	 * 77; the same place split differently between scroll and pixel still compares equal.
	 */
	static int[] spot() throws Exception {
		GameScreen w = world();
		return new int[] { w.hero.x, w.hero.y, w.hero.frame, TileMap.scrollX * 24 + TileMap.pixelX,
				TileMap.scrollY * 24 + TileMap.pixelY };
	}

	/** Left soft key in the world, right until the tab shows, OK. */
	static void openTab(int tab) throws Exception {
		press(-6);
		// At most six presses, so a tab that never shows cannot hang the test; later asserts fail
		// instead.
		for (int i = 0; i < 6 && gameMenu().tabIndex != tab; i++) {
			press(-4);
		}
		press(-5);
	}

	/** Tab 1, slot row, OK, OK: the save prompt confirmed; back in the world after the message. */
	static void save(int row) throws Exception {
		openTab(1);
		// With two slots, one down press reaches the other row.
		if (gameMenu().cursorRow != row) {
			press(-2);
		}
		press(-5);
		// Screen state 11 is the overwrite prompt; 14 is the message shown once it is confirmed.
		assertEquals("是否更新存档", 11, GameCanvas.screenState);
		press(-5);
		assertEquals(14, GameCanvas.screenState);
		waitFor("存档成功", 5000, () -> !gameMenu().updating);
		// OK closes the message and the right soft key leaves the menu.
		press(-5, -7);
	}

	static void loadedWorld() throws Exception {
		inWorld();
		// Restoring stays true while the loaded spot is applied, so `spot()` is read only after it
		// clears.
		waitFor("the spot restored", 5000, () -> !GameConfig.restoring);
	}

	@Test
	public void a_menuSlotScreenWithEmptySlots() throws Exception {
		menu = toMenu();
		openMenuItem(menu, 2);
		assertEquals("the slot screen", 5, num(menu, "state"));
		int[][] records = (int[][]) field(menu, "records");
		// -1 in a record's first cell marks an empty slot.
		assertEquals(-1, records[0][0]);
		assertEquals("无存档记录", -1, records[1][0]);
		assertEquals(0, GameConfig.slot);
		press(-4);
		assertEquals(1, GameConfig.slot);
		press(-4);
		assertEquals("right wraps", 0, GameConfig.slot);
		press(-3);
		assertEquals("left wraps", 1, GameConfig.slot);
		press(-5);
		assertEquals("OK on an empty slot: back to the list", 6, num(menu, "state"));
		assertFalse(GameConfig.restoring);
	}

	@Test
	public void b_saveInGameShowsPromptMessageAndSlotSummary() throws Exception {
		Thread.sleep(600);
		openMenuItem(menu, 0);
		waitShowing(TitleScene.class);
		waitFor("the tutorial", 60000, () -> num(screen(), "state") == 360 && num(field(screen(), "tutorial"), "step") == 10);
		press(-7);
		inWorld();
		waitFor("the welcome messages", 30000, () -> GameScreen.state == 0);
		// Moves the hero off the starting spot so the saved spot differs from a new game's.
		hold(-4, 300);
		// A game worth telling apart from a new one.
		GameProgress.gold = 321;
		GameProgress.exp = 45;
		GameProgress.hp = 150;
		GameProgress.mp = 33;
		GameProgress.bonusStats[1] = 2;
		GameProgress.assignItem(33, 1);
		GameProgress.equipped[4] = GameProgress.slotIndex(33);
		Flags.values[7] = 3;
		quest(3).value = 1;
		spot = spot();

		openTab(1);
		assertEquals("the two slots", 6, GameCanvas.screenState);
		assertEquals(-1, gameMenu().slots[0][0]);
		assertEquals(-1, gameMenu().slots[1][0]);
		press(-5);
		assertEquals("the prompt", 11, GameCanvas.screenState);
		press(-7);
		assertEquals("right soft key: no save", 6, GameCanvas.screenState);
		assertEquals(-1, gameMenu().slots[0][0]);
		// Leaves the menu so that `save` can open it again from the world.
		press(-7);
		save(0);
		assertEquals(0, GameScreen2.gameStage);
		Calendar now = Calendar.getInstance();
		// A slot row holds hour, minute and second in cells 0 to 2 and year, month and day in 3 to
		// 5; Calendar months start at 0, hence the +1.
		int[] when = gameMenu().slots[0];
		assertEquals(now.get(Calendar.YEAR), when[3]);
		assertEquals(now.get(Calendar.MONTH) + 1, when[4]);
		assertEquals(now.get(Calendar.DAY_OF_MONTH), when[5]);
		assertTrue(when[0] >= 0 && when[0] < 24 && when[1] < 60 && when[2] < 60);
		assertEquals("等级", 28, gameMenu().levels[0]);
		assertEquals(-1, gameMenu().slots[1][0]);

		// Stage 15: a key at the prompt leaves the menu without saving.
		GameConfig.stage = 15;
		openTab(1);
		// Down to the second row, OK for the prompt, then one more key.
		press(-2, -5, -5);
		// Puts the real stage back so the later tests see stage 25.
		GameConfig.stage = 25;
		assertEquals(0, GameScreen2.gameStage);
		assertEquals(-1, gameMenu().slots[1][0]);
	}

	@Test
	public void c_loadInGameRestoresTheSavedGame() throws Exception {
		// Walks away from the saved spot so the restored spot can be told apart.
		hold(-3, 500);
		GameProgress.gold = 0;
		GameProgress.hp = GameProgress.maxHp;
		GameProgress.equipped[4] = -1;
		Flags.values[7] = 0;
		quest(3).value = 0;
		openTab(2);
		assertEquals("读取界面", 7, GameCanvas.screenState);
		// Down to the empty second row; OK there leaves the load screen as it is.
		press(-2, -5);
		assertEquals("an empty slot does nothing", 7, GameCanvas.screenState);
		assertFalse(GameConfig.restoring);
		// Up to the first row, which holds the save.
		press(-1, -5);
		loadedWorld();
		assertEquals(25, GameConfig.stage);
		assertArrayEquals("spot and facing", spot, spot());
		assertEquals(321, GameProgress.gold);
		assertEquals(45, GameProgress.exp);
		assertEquals(150, GameProgress.hp);
		assertEquals(33, GameProgress.mp);
		assertEquals(2, GameProgress.bonusStats[1]);
		assertEquals(33, GameProgress.itemSlots[GameProgress.slotIndex(33)]);
		assertEquals(GameProgress.slotIndex(33), GameProgress.equipped[4]);
		assertEquals(5, GameProgress.lifePotions);
		assertEquals(3, Flags.values[7]);
		assertEquals(1, quest(3).value);
		assertEquals("the slot summary is read back", 28, gameMenu().levels[0]);
	}

	@Test
	public void d_loadFromTheMainMenuShowsBothSlots() throws Exception {
		hold(-2, 400);
		GameProgress.gold = 777;
		int[] second = spot();
		save(1);
		assertEquals(28, gameMenu().levels[1]);
		int[] when = gameMenu().slots[1];
		GameProgress.gold = 0;
		// System tab, last row: back to the main menu.
		openTab(5);
		// Presses down at most seven times until the cursor reaches row 6.
		for (int i = 0; i < 7 && gameMenu().cursorRow != 6; i++) {
			press(-2);
		}
		press(-5);
		waitShowing(MenuScreen.class);
		menu = (MenuScreen) screen();
		waitFor("the main list", 10000, () -> num(menu, "state") == 6);
		openMenuItem(menu, 2);
		int[][] records = (int[][]) field(menu, "records");
		// The main menu reads the same summary that the game menu shows for slot 1.
		assertArrayEquals(when, records[1]);
		assertTrue(records[0][0] != -1);
		assertEquals(28, ((int[]) field(menu, "levels"))[1]);
		// One right press moves the selection from slot 0 to slot 1.
		if (GameConfig.slot != 1) {
			press(-4);
		}
		press(-5);
		loadedWorld();
		assertEquals(777, GameProgress.gold);
		assertArrayEquals(second, spot());
		// Loading slot 1 also reads slot 0's summary into the game menu.
		assertEquals("both slot summaries in the game menu", 28, gameMenu().levels[0]);
		assertArrayEquals(when, gameMenu().slots[1]);
	}
}

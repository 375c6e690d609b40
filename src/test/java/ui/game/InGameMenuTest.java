/*
 * Drives the in-game menu of a freshly started game with key codes. The tests run in name order,
 * and each one expects the world screen that the previous test left behind. Test a starts the
 * game; tests b to h open a tab, move cursors, check the screen state and the GameProgress values,
 * and then close back to the world. Test i leaves for the main menu. The helpers reach the menu
 * object held by the game screen and read its non-public int fields by reflection, and openTab is
 * also called from CombatTest to reach the equipment grid.
 */
package ui.game;

import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import abcd.GameConfig;
import abcd.PlayerTest;
import elements.GameProgress;
import elements.SaveEntry;
import elements.TileMap;
import ui.menu.MenuScreen;

/** The in-game menu of a new game in stage 25: tabs, status, equipment, items, system list, help. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InGameMenuTest extends PlayerTest {
	/**
	 * Casts the current screen to GameScreen2, so it throws a ClassCastException whenever it is
	 * called outside the world.
	 */
	static GameCanvas menu() throws Exception {
		return ((GameScreen2) screen()).gameMenu;
	}

	/**
	 * Unboxes a non-public field read through PlayerTest's field helper, and fails with a
	 * ClassCastException if that field is not an Integer.
	 */
	static int get(Object o, String name) throws Exception {
		return ((Integer) field(o, name)).intValue();
	}

	/** Left soft key in the world, right until the tab shows, OK. */
	static void openTab(int tab) throws Exception {
		press(-6);
		// gameStage 2 is the menu and 0 is the world, so this assert fails at once if the left
		// soft key was pressed somewhere else.
		assertEquals("the menu opens", 2, GameScreen2.gameStage);
		// There are six tabs, numbered 0 to 5, so six right presses reach any of them; the cap
		// ends the loop if the tab never changes, and the caller's own screenState checks then
		// fail.
		for (int i = 0; i < 6 && menu().tabIndex != tab; i++) {
			press(-4);
		}
		// OK enters the tab, and screenState then names its panel: 5 for status, 3 for equipment,
		// 4 for items and 8 for the system list.
		press(-5);
	}

	@Test
	public void a_leftSoftKeyOpensTheTabBarRightSoftKeyReturnsWhereTheHeroStood() throws Exception {
		newGame();
		waitFor("the welcome message read", 20000, new Condition() {
			public boolean holds() throws Exception {
				// The welcome messages keep GameScreen.state nonzero; OK is pressed on each poll
				// until the state reaches 0, the free world.
				if (GameScreen.state != 0) {
					press(-5);
				}
				return GameScreen.state == 0;
			}
		});
		// Moves the hero and possibly the view away from the entry point first, so the equality
		// checks below compare a position reached by walking.
		hold(-4, 300);
		// Saves the hero's view position and the static map scroll, as cells and pixels, because
		// closing the menu must restore both.
		int x = world().hero.x, y = world().hero.y, sx = TileMap.scrollX, px = TileMap.pixelX;
		press(-6);
		assertEquals("in-game menu", 2, GameScreen2.gameStage);
		assertEquals("on its tab bar", 0, GameCanvas.screenState);
		assertEquals(0, menu().tabIndex);
		press(-3);
		assertEquals("left from the first tab wraps to the last", 5, menu().tabIndex);
		// Three rights from tab 5 go to 0, 1 and then 2.
		press(-4, -4, -4);
		assertEquals("right from the last wraps to the first", 2, menu().tabIndex);
		press(-7);
		assertEquals("back in the world", 0, GameScreen2.gameStage);
		assertEquals(x, world().hero.x);
		assertEquals(y, world().hero.y);
		assertEquals(sx, TileMap.scrollX);
		assertEquals(px, TileMap.pixelX);
	}

	@Test
	public void b_statusTabShowsTheHeroAndBackCloses() throws Exception {
		openTab(0);
		assertEquals(5, GameCanvas.screenState);
		MainScreen status = menu().mainScreen;
		assertSame(screen(), status.owner);
		// These are the new game's values; test e later raises attack to 60.
		assertEquals(28, GameProgress.level);
		assertEquals(50, GameProgress.attack);
		assertEquals(42, GameProgress.defense);
		press(-7);
		assertEquals(0, GameScreen2.gameStage);
	}

	@Test
	public void c_equipmentTabMovesReadsAndEquips() throws Exception {
		openTab(3);
		assertEquals(3, GameCanvas.screenState);
		InventoryPanel panel = menu().equipmentScreen;
		assertEquals("弯刀", GameScreen2.config.itemNames[panel.cursor]);
		assertTrue(panel.description.startsWith("弯刀"));
		// The grid is five slots wide, so three downs from slot 0 reach slot 15, the first slot of
		// row 3; equipped is indexed by row, so the choice lands in equipped[3].
		press(-2, -2, -2);
		assertEquals("down to the magic row", 15, panel.cursor);
		assertTrue(panel.description.startsWith("火焰魔法"));
		press(-5);
		assertEquals("fire magic equipped", 15, GameProgress.equipped[3]);
		// One right moves to slot 16 in the same row, and OK swaps it into equipped[3].
		press(-4, -5);
		assertEquals("light magic in its place", 16, GameProgress.equipped[3]);
		press(-7);
		assertEquals(0, GameScreen2.gameStage);
	}

	@Test
	public void d_equipmentRulesWrapAndEmptySlots() throws Exception {
		openTab(3);
		InventoryPanel panel = menu().equipmentScreen;
		// The cursor starts at 0 again even though test c left it on slot 16.
		assertEquals("each visit starts at slot 0", 0, panel.cursor);
		press(-1);
		// Five rows of five: up from slot 0 lands on slot 20, row 4 column 0.
		assertEquals("up from the top row wraps to the bottom", 20, panel.cursor);
		press(-2);
		assertEquals("down from the bottom wraps to the top", 0, panel.cursor);
		press(-3);
		assertEquals("left from column 0 wraps to column 4", 4, panel.cursor);
		press(-4);
		assertEquals("right from column 4 wraps to column 0", 0, panel.cursor);
		// Slot 1 is empty: equipped[0] keeps its 0, and attack stays 50 although test c equipped
		// magic.
		press(-4, -5);
		assertEquals("an empty slot equips nothing", 0, GameProgress.equipped[0]);
		assertEquals("magic leaves attack alone", 50, GameProgress.attack);
		press(-7);
	}

	@Test
	public void e_itemsTabUsesPotionsFruitsAndRefusesKeyItems() throws Exception {
		// Hp below its maximum lets the potion's heal show in hp.
		GameProgress.hp = 90; // hurt
		GameProgress.assignItem(40, 2); // an attack fruit and a key item, as scripts give them
		GameProgress.assignItem(53, 1);
		openTab(4);
		assertEquals(4, GameCanvas.screenState);
		InventoryScreen bag = menu().itemScreen;
		// The bag is seven cells wide. Left from 0 gives 6, up gives 20, the two downs wrap to 6
		// and then 13, and two lefts give 11, the potion cell.
		press(-3);
		assertEquals("left from column 0 wraps to column 6", 6, bag.cursor);
		press(-1);
		assertEquals("up from the top row wraps to the bottom", 20, bag.cursor);
		press(-2, -2, -3, -3);
		assertEquals(11, bag.cursor);
		assertTrue(bag.text.startsWith("生命之药"));
		press(-5);
		assertEquals("the potion heals", GameProgress.maxHp, GameProgress.hp);
		assertEquals("and one is gone", 4, GameProgress.lifePotions);
		GameProgress.mp = 10;
		// Two rights from 11 reach 13, the flower cell; flowers drop from 5 to 4 as mp refills.
		press(-4, -4, -5);
		assertEquals(GameProgress.maxMp, GameProgress.mp);
		assertEquals(4, GameProgress.flowers);
		// From 13, down gives 20, and right from column 6 wraps to column 0 of row 2, cell 14,
		// which holds the two fruits assigned above.
		press(-2, -4);
		assertEquals(14, bag.cursor);
		press(-5);
		assertEquals("the fruit adds attack", 55, GameProgress.attack);
		// storeSlots holds a count per cell: each fruit adds 5 attack, and once the count would
		// reach 0 the cell becomes -1, empty.
		assertEquals(1, GameProgress.storeSlots[14]);
		press(-5);
		assertEquals(60, GameProgress.attack);
		assertEquals("the last fruit leaves the bag", -1, GameProgress.storeSlots[14]);
		press(-5);
		assertEquals("an empty cell does nothing", 60, GameProgress.attack);
		// Two ups go from 14 to 7 and then 0, and three rights reach cell 3, where assignItem put
		// item 53.
		press(-1, -1, -4, -4, -4);
		assertEquals(3, bag.cursor);
		final InventoryScreen b = bag;
		// The key is held rather than pressed so the refusal flash, flashTimer above 0, can be
		// polled while it is down; the sleep after release lets any use happen before slot 3 is
		// checked.
		display().keyPressed(-5);
		waitFor("无法使用", 2000, new Condition() {
			public boolean holds() throws Exception {
				return get(b, "flashTimer") > 0;
			}
		});
		display().keyReleased(-5);
		Thread.sleep(250);
		assertEquals("the key item stays", 53, GameProgress.storeSlots[3]);
		press(-7);
		assertEquals(0, GameScreen2.gameStage);
	}

	@Test
	public void f_systemListQuestLogSoundHelpPanelContinue() throws Exception {
		openTab(5);
		assertEquals(8, GameCanvas.screenState);
		assertEquals(0, menu().cursorRow);
		press(-5);
		assertEquals("quest log", 15, GameCanvas.screenState);
		assertFalse("no quest yet", menu().questLog.active);
		press(-7);
		assertEquals(8, GameCanvas.screenState);
		boolean sound = GameConfig.soundOn;
		// Row 1 toggles sound, so a second OK flips it back and the setting ends as it began.
		press(-2, -5);
		assertEquals("sound switched", !sound, GameConfig.soundOn);
		press(-5);
		assertEquals(sound, GameConfig.soundOn);
		// Row 2 opens help at screenState 10. Its topic has two pages, so two OKs wrap the page
		// index back to 0, and left from topic 0 wraps to topic 3.
		press(-2, -5);
		assertEquals("help pages", 10, GameCanvas.screenState);
		assertEquals(2, get(menu(), "pageCount"));
		press(-5);
		assertEquals(1, get(menu(), "pageIndex"));
		press(-5);
		assertEquals("the last page wraps to the first", 0, get(menu(), "pageIndex"));
		press(-3);
		assertEquals("topics wrap", 3, get(menu(), "menuIndex"));
		assertEquals("the HUD topic has two pages", 2, get(menu(), "pageCount"));
		press(-4, -4);
		assertEquals(1, get(menu(), "menuIndex"));
		assertFalse(menu().items.isEmpty());
		press(-7);
		assertEquals("back to the list", 8, GameCanvas.screenState);
		// Row 3 toggles the info panel. It starts on, so one OK turns it off and a second turns it
		// back on.
		press(-2, -5);
		assertFalse("info panel off", ((GameScreen2) screen()).hud.showPanel);
		press(-5);
		assertTrue(((GameScreen2) screen()).hud.showPanel);
		press(-2);
		assertEquals("the map row is skipped", 5, menu().cursorRow);
		press(-1);
		assertEquals(3, menu().cursorRow);
		// The cursor skips row 4, so from row 3 the four ups go 2, 1, 0 and then wrap to 6; one
		// more up gives 5, continue.
		press(-1, -1, -1, -1);
		assertEquals("up from the first row wraps to the last", 6, menu().cursorRow);
		press(-1, -5);
		assertEquals("continue", 0, GameScreen2.gameStage);
	}

	@Test
	public void g_questLogListScrollsAndQuestTextPages() throws Exception {
		// Quest 15 gets the value 2 and the others 1, so all 15 entries show in the log list.
		for (int q = 1; q <= 15; q++) { // every quest taken, as the scripts would set them
			((SaveEntry) GameScreen2.mission.entries.get("" + q)).value = q == 15 ? 2 : 1;
		}
		openTab(5);
		press(-5);
		elements.Flags log = menu().questLog;
		assertEquals(15, get(log, "size"));
		// rowsVisible is read from the log, so the scroll check holds for any height: wrapping to
		// row 14 sets top to 15 - rows, which puts the last quest on the bottom visible line.
		int rows = get(log, "rowsVisible");
		press(-1);
		assertEquals("up from the first quest wraps to the last", 14, get(log, "row"));
		assertEquals("the list scrolls to it", 15 - rows, get(log, "top"));
		press(-2);
		assertEquals(0, get(log, "row"));
		assertEquals(0, get(log, "top"));
		// The read mark stores the entry value it was read at: 0 before reading, 1 after. Changing
		// quest 1 to 2 below makes it count as unread again.
		assertEquals("unread", 0, elements.Flags.values[log.selectedIndex]);
		press(-5);
		assertTrue(((Boolean) field(log, "reading")).booleanValue());
		assertEquals("read mark holds the state", 1, elements.Flags.values[log.selectedIndex]);
		// One OK per count turns the pages all the way round to page 0.
		for (int i = 0; i < log.count; i++) {
			press(-5);
		}
		assertEquals("the pages wrap to the first", 0, get(log, "pageIndex"));
		press(-7);
		assertFalse(((Boolean) field(log, "reading")).booleanValue());
		// The first back leaves the log for the system list, and the second closes the menu.
		press(-7, -7);
		assertEquals(0, GameScreen2.gameStage);
		((SaveEntry) GameScreen2.mission.entries.get("1")).value = 2;
		openTab(5);
		press(-5);
		assertEquals("a changed quest is unread again", 0, elements.Flags.values[log.selectedIndex]);
		press(-7, -7);
	}

	@Test
	public void h_rightSoftKeyInTheWorldOpensHelp() throws Exception {
		// In the world, the right soft key opens help on topic 0 directly, and one back returns
		// straight to the world, not to the system list.
		press(-7);
		assertEquals(2, GameScreen2.gameStage);
		assertEquals(10, GameCanvas.screenState);
		assertEquals(0, get(menu(), "menuIndex"));
		assertFalse("with its text", menu().items.isEmpty());
		press(-4);
		press(-7);
		assertEquals("straight back to the world", 0, GameScreen2.gameStage);
	}

	@Test
	public void i_systemListLeadsBackToTheMainMenu() throws Exception {
		openTab(5);
		// Up from row 0 wraps to row 6, the last row, which leads to the main menu.
		press(-1, -5);
		waitShowing(MenuScreen.class);
	}
}

/*
 * Tests the main menu in name order from one shared screen: moving and wrapping the cursor with
 * arrows and keypad digits, paging and switching help topics, toggling sound, the about screen,
 * and the item that ends the application. Each test opens an item from the list the previous one
 * returned to, and private fields are read by reflection to check the results.
 */
package ui.menu;

import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import abcd.GameConfig;
import abcd.PlayerTest;
import tools.GameStrings;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuScreenTest extends PlayerTest {
	private static MenuScreen menu;

	private static int get(String name) throws Exception {
		return ((Integer) field(menu, name)).intValue();
	}

	@Test
	public void a_cursorMovesWrapsAndTakesTheKeypad() throws Exception {
		menu = toMenu();
		assertEquals(0, get("selected"));
		// Keys pressed during the cursor animation are dropped.
		press(-2, -2);
		assertEquals(1, get("selected"));
		// Each key waits 400 ms so that it is not dropped during the cursor animation.
		Thread.sleep(400);
		// Key codes 56 and 50 are the characters '8' and '2'.
		press(56);
		assertEquals("8 moves down", 2, get("selected"));
		Thread.sleep(400);
		press(50);
		assertEquals("2 moves up", 1, get("selected"));
		Thread.sleep(400);
		press(-1);
		Thread.sleep(400);
		press(-1);
		// Seven items, 0 to 6: up from 1 reaches 0, then wraps to 6.
		assertEquals("up from the first item wraps to the last", 6, get("selected"));
		Thread.sleep(400);
		// Right also moves down the list, wrapping from 6 to 0.
		press(-4);
		assertEquals("down from the last wraps to the first", 0, get("selected"));
	}

	@Test
	public void b_helpTabsAndPages() throws Exception {
		openMenuItem(menu, 3);
		assertEquals(3, get("state"));
		int pages = get("pageCount");
		assertTrue("topic 0 spans pages", pages > 1);
		for (int i = 1; i < pages; i++) {
			press(-5);
			assertEquals(i, get("pageIndex"));
		}
		press(-5);
		assertEquals("OK on the last page goes back to the first", 0, get("pageIndex"));
		press(-3);
		assertEquals("left wraps to the last topic", GameStrings.helpTitles.length - 1, get("tabIndex"));
		assertEquals("the interface topic has two pages", 2, get("pageCount"));
		// Right twice goes from the last topic to 0 and then 1, with the page reset to 0.
		press(-4, -4);
		assertEquals(1, get("tabIndex"));
		assertEquals(0, get("pageIndex"));
		press(-7);
		assertEquals("back to the menu", 6, get("state"));
		// Leaving help resets the topic to the first.
		assertEquals(0, get("tabIndex"));
	}

	@Test
	public void c_soundSettingSwitchesSound() throws Exception {
		openMenuItem(menu, 4);
		assertEquals(2, get("state"));
		boolean before = GameConfig.soundOn;
		press(-5);
		assertEquals(!before, GameConfig.soundOn);
		press(-5);
		assertEquals(before, GameConfig.soundOn);
		assertNotNull("the menu music stays to be played again", GameConfig.music);
		press(-7);
		assertEquals(6, get("state"));
	}

	@Test
	public void d_aboutAndBack() throws Exception {
		openMenuItem(menu, 5);
		assertEquals(7, get("state"));
		press(-5);
		assertEquals("OK stays on the about lines", 7, get("state"));
		press(-7);
		assertEquals(6, get("state"));
	}

	@Test
	public void e_moreGamesItemLeavesTheGame() throws Exception {
		// The canvas is kept beforehand, since the display may be gone once the application ends.
		abcd.GameCanvas canvas = game();
		openMenuItem(menu, 1);
		waitFor("the MIDlet ends", 5000, new Condition() {
			public boolean holds() throws Exception {
				return display() == null || !(display().getCurrent() instanceof abcd.GameCanvas);
			}
		});
		assertFalse(((Boolean) field(canvas, "running")).booleanValue());
	}
}

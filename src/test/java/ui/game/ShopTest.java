/*
 * Plays a new game on foot from stage 25 into the village, then checks Blitz's quest in the log,
 * the shop's grid, buying, leaving, and using what was bought. The tests run in name order and go
 * on from where the previous one stopped. `walk` holds a direction key until a condition holds and
 * pages through any talk met on the way, `readTalk` confirms pages until the talk closes or
 * another stage takes over, and `dialog` reads the shop's private dialog state by reflection.
 */
package ui.game;

import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import abcd.GameConfig;
import abcd.PlayerTest;
import elements.Flags;
import elements.GameProgress;
import elements.SaveEntry;
import elements.TileMap;

/** Lamia village (stage 0), reached on foot from a new game: Blitz's quest in the log, Longrem's shop. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest extends PlayerTest {
	// Centre of the hero's feet box (3, 30, 22, 12) in world pixels.
	static int feetX() throws Exception {
		// Adds the feet box's centre to the world position: 3 + 22 / 2 = 14.
		return world().hero.x + TileMap.pixelX + TileMap.scrollX * 24 + 14;
	}

	static int feetY() throws Exception {
		// 30 + 12 / 2 = 36.
		return world().hero.y + TileMap.pixelY + TileMap.scrollY * 24 + 36;
	}

	/** Holds key until c holds; a talk met on the way is read first. */
	static void walk(int key, Condition c) throws Exception {
		// After 20 s the assert below fails the test rather than returning.
		long end = System.currentTimeMillis() + 20000;
		boolean held = false;
		while (!c.holds()) {
			assertTrue("walked too long", System.currentTimeMillis() < end);
			// Stage 0 with a non-zero world state means a talk is open: the key is released so the
			// hero stops, the page is confirmed, and `held` is cleared so walking resumes once the
			// talk ends.
			if (GameScreen2.gameStage == 0 && GameScreen.state != 0) {
				display().keyReleased(key);
				held = false;
				press(-5);
			} else if (!held) {
				display().keyPressed(key);
				held = true;
			}
			Thread.sleep(20);
		}
		display().keyReleased(key);
		Thread.sleep(150);
	}

	/** Confirms pages until the talk or message closes. */
	static void readTalk() throws Exception {
		waitFor("the talk's end", 20000, new Condition() {
			public boolean holds() throws Exception {
				// Stops when the shop or another stage opens, so a talk that leads into the shop
				// ends here with the shop showing.
				if (GameScreen.state != 0 && GameScreen2.gameStage == 0) {
					press(-5);
				}
				return GameScreen.state == 0 || GameScreen2.gameStage != 0;
			}
		});
	}

	static ShopScreen shop() throws Exception {
		return ((GameScreen2) screen()).shop;
	}

	static int dialog() throws Exception {
		// From the asserts below: 0 no dialog, 1 the buy prompt, 2 too little gold, 3 already
		// owned, 4 bought.
		return ((Integer) field(shop(), "dialogState")).intValue();
	}

	/** Shop messages close by themselves. */
	static void messageCloses() throws Exception {
		waitFor("the message to close", 5000, new Condition() {
			public boolean holds() throws Exception {
				return dialog() == 0;
			}
		});
	}

	@Test
	public void a_blitzsQuestShowsInTheQuestLog() throws Exception {
		newGame();
		// Closes the entry messages before walking.
		readTalk();
		// Stage 25: east of the signboard, then north through the gate to the village.
		walk(-4, new Condition() {
			public boolean holds() throws Exception {
				return feetX() >= 158;
			}
		});
		walk(-1, new Condition() {
			public boolean holds() throws Exception {
				return GameConfig.stage == 0;
			}
		});
		inWorld();
		assertEquals(0, GameConfig.stage);
		walk(-4, new Condition() {
			public boolean holds() throws Exception {
				return feetX() >= 284;
			}
		});
		walk(-1, new Condition() {
			public boolean holds() throws Exception {
				// World state 1 means a talk is open, here with the villager ahead.
				return GameScreen.state == 1;
			}
		});
		assertEquals("Blitz talks", "52", world().dialogBox.key);
		readTalk();
		assertEquals("his quest is taken", 1, ((SaveEntry) GameScreen2.mission.entries.get("5")).value);
		InGameMenuTest.openTab(5);
		press(-5);
		Flags log = InGameMenuTest.menu().questLog;
		assertTrue(log.active);
		// `selectedIndex` is the flag of the listed quest; flag 189 going from 0 to 1 on OK marks
		// it read.
		assertEquals("quest 5 listed, unread", 189, log.selectedIndex);
		assertEquals(0, Flags.values[189]);
		press(-5);
		assertEquals("read", 1, Flags.values[189]);
		press(-7, -7, -7);
		assertEquals(0, GameScreen2.gameStage);
	}

	@Test
	public void b_shopkeepersTalkOpensTheShopWithGoodsAndPrices() throws Exception {
		walk(-3, new Condition() {
			public boolean holds() throws Exception {
				return feetX() < 140;
			}
		});
		walk(-1, new Condition() {
			public boolean holds() throws Exception {
				return GameScreen.state == 1;
			}
		});
		assertEquals("the shopkeeper at his counter", "51", world().dialogBox.key);
		readTalk();
		// Game stage 3 is the shop, where `readTalk` stops.
		assertEquals("the shop", 3, GameScreen2.gameStage);
		waitFor("its goods", 5000, new Condition() {
			public boolean holds() throws Exception {
				return shop().descriptionText != null;
			}
		});
		assertTrue(shop().descriptionText, shop().descriptionText.startsWith("价格：10000金"));
		assertTrue(shop().descriptionText.indexOf("超合金剑") > 0);
		press(-3);
		// Left from cell 0 gives 9, so a row holds 10 cells; right then returns to 0, and up from
		// 0 gives 20, the first cell of the third and bottom row.
		assertEquals("left from the first cell wraps in its row", 9, shop().selectIdx);
		press(-4, -1);
		assertEquals("up from the top row wraps to the bottom", 20, shop().selectIdx);
		press(-2);
		assertEquals("down from the bottom wraps to the top", 0, shop().selectIdx);
		press(-5);
		assertEquals("是否购买", 1, dialog());
		press(-5);
		assertEquals("金额不足", 2, dialog());
		assertEquals(0, GameProgress.gold);
		assertEquals(-1, GameProgress.itemSlots[1]);
		messageCloses();
	}

	@Test
	public void c_buyingTakesGoldAddsTheItemAndOwnedIsRefusedFirst() throws Exception {
		// 10000 for the sword plus 100 for the next buy.
		GameProgress.addGold(10100); // what fights would have brought
		// OK for the prompt, OK for yes; the sword lands in item slot 1 and 100 gold is left.
		press(-5, -5);
		assertEquals("购买成功", 4, dialog());
		assertEquals(13, GameProgress.itemSlots[1]);
		assertEquals(100, GameProgress.gold);
		messageCloses();
		// Down twice from 0 reaches 20, right twice reaches 22.
		press(-2, -2, -4, -4);
		assertEquals(22, shop().selectIdx);
		assertTrue(shop().descriptionText.startsWith("价格：100金"));
		press(-5, -5);
		assertEquals(4, dialog());
		assertEquals(62, GameProgress.storeSlots[12]);
		assertEquals(0, GameProgress.gold);
		messageCloses();
		// With no gold left, the same cell is refused as owned, so ownership is checked before
		// gold.
		press(-5, -5);
		assertEquals("owned is refused before the gold", 3, dialog());
		messageCloses();
		press(-5, -7);
		assertEquals("no to 是否购买 stays in the shop", 0, dialog());
		assertEquals(3, GameScreen2.gameStage);
	}

	@Test
	public void d_leavingReturnsToTheTalkAndTheWorld() throws Exception {
		// The hero's feet before leaving, to check that the talk afterwards does not move him.
		int x = feetX(), y = feetY();
		press(-7);
		assertEquals(0, GameScreen2.gameStage);
		assertNull("each visit builds a new shop", shop());
		assertEquals("the farewell", 1, GameScreen.state);
		readTalk();
		assertEquals(x, feetX());
		assertEquals(y, feetY());
	}

	@Test
	public void e_boughtWeaponIsEquippedAndWingsFlyBackToTheVillage() throws Exception {
		InGameMenuTest.openTab(3);
		// Right then OK equips the bought sword into equipment slot 0.
		press(-4, -5);
		assertEquals(1, GameProgress.equipped[0]);
		assertEquals("sword of 40 for the scimitar of 20", 70, GameProgress.attack);
		assertEquals(70, GameProgress.firstStat);
		press(-7);
		InGameMenuTest.openTab(4);
		// Left, left, down brings the item cursor to 12, where the bought wings are kept; using
		// them empties that store slot and warps.
		press(-3, -3, -2);
		assertEquals(12, InGameMenuTest.menu().itemScreen.cursor);
		press(-5);
		assertEquals(-1, GameProgress.storeSlots[12]);
		inWorld();
		assertEquals(0, GameConfig.stage);
		// Column 11: 11 * 24 + 14 = 278.
		assertEquals("at the village entry", 11 * 24 + 14, feetX());
	}
}

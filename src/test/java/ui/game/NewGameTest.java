/*
 * Plays a new game from the story and the tutorial into stage 25 and then the village, stage 0,
 * with each test going on from where the one before it stopped. The tests check potions, the info
 * key, and hp and mp regeneration against wall-clock bounds. They also check walking, scrolling,
 * walls and the layer codes that GameScreen.heroMoveResult reports. Positions are turned into map
 * pixels by adding the static TileMap scroll, in 24-px cells plus a pixel offset, to the hero's
 * view position. The last test builds a small test scene while the game loop is held, then
 * restores the shared scroll fields.
 */
package ui.game;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import abcd.GameConfig;
import abcd.PlayerTest;
import elements.GameProgress;
import elements.Hud;
import elements.TileMap;
import tools.GameStrings;

/** A new game through the story and the tutorial to stage 25; walking, potions, regeneration. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest extends PlayerTest {
	/**
	 * Each feetX call sets the bit for the hero's current frame, so polling during a walk collects
	 * the frames that were shown.
	 */
	static int frames; // bit per hero frame seen during a walk

	static int num(Object o, String f) throws Exception {
		return ((Integer) field(o, f)).intValue();
	}

	static boolean is(Object o, String f) throws Exception {
		return ((Boolean) field(o, f)).booleanValue();
	}

	// Real map px of the hero's feet box (left and top edge); the hero itself keeps view px.
	static int feetX() throws Exception {
		frames |= 1 << world().hero.frame;
		// Example: at entry 0 of stage 25, feetX gives 5 * 24 + 3 = 123. The 3 is the left edge of
		// the feet box inside the hero's frame.
		return world().hero.x + 3 + TileMap.scrollX * 24 + TileMap.pixelX;
	}

	static int feetY() throws Exception {
		// The top of the feet box lies 30 px below the hero's y.
		return world().hero.y + 30 + TileMap.scrollY * 24 + TileMap.pixelY;
	}

	static int viewY() {
		return TileMap.scrollY * 24 + TileMap.pixelY;
	}

	// Walks until c holds; the last move's collision code is cleared first.
	static void walk(int key, String what, Condition c) throws Exception {
		// The code is cleared so the condition only sees codes from this walk: 1 is a wall, 2 a
		// raised floor for a grounded hero, 3 an edge for a raised one, 4 stairs going up and 5
		// stairs going down.
		GameScreen.heroMoveResult = 0;
		holdUntil(key, what, c);
	}

	static Hud hud() throws Exception {
		return ((GameScreen2) screen()).hud;
	}

	@Test
	public void a_storyThenTutorialThenLoadingScreenThenStage25WithHud() throws Exception {
		openMenuItem(toMenu(), 0);
		waitShowing(TitleScene.class);
		final Object story = screen();
		// The right soft key during the story must leave the same screen showing.
		press(-7);
		assertSame("keys do not skip the story", story, screen());
		// The story's three text phases, 0 to 2, each start at one of these states and load their
		// lines.
		int[] textStates = { 100, 250, 290 };
		for (int i = 0; i < 3; i++) {
			final int s = textStates[i];
			waitFor("story state " + s, 40000, () -> num(story, "state") == s);
			assertEquals("text phase", i, num(story, "phase"));
			assertNotNull(field(story, "lines"));
		}
		waitFor("the tutorial", 30000, () -> num(story, "state") == 360);
		final Object tut = field(story, "tutorial");
		waitFor("the direction practice", 5000, () -> num(tut, "step") == 10);
		// The practice asks for up first, so left (-3) gives a positive keyFeedback and up (-1) a
		// negative one.
		display().keyPressed(-3); // up is asked first
		Thread.sleep(200);
		assertTrue("wrong key feedback", num(tut, "keyFeedback") > 0);
		display().keyReleased(-3);
		Thread.sleep(300);
		display().keyPressed(-1);
		Thread.sleep(200);
		assertTrue("right key feedback", num(tut, "keyFeedback") < 0);
		display().keyReleased(-1);
		Thread.sleep(300);
		press(-2, -3, -4);
		assertTrue("next is offered after the four directions", is(tut, "showNext"));
		press(-6);
		assertEquals("the magic demo", 40, num(tut, "step"));
		assertNotNull("the effect animation loaded", ((ui.game.TileMap) field(tut, "magicEffect")).tiles);
		// Key 5 casts the demo bolt, and a change in magicY shows that it flies.
		display().keyPressed(53);
		Thread.sleep(100);
		assertTrue("5 casts", is(tut, "magicActive"));
		final int y = num(tut, "magicY");
		waitFor("the bolt to fly", 2000, () -> num(tut, "magicY") != y);
		display().keyReleased(53);
		Thread.sleep(300);
		press(-6);
		waitFor("the combat texts", 5000, () -> num(tut, "step") == 50);
		waitFor("next", 40000, () -> is(tut, "showNext"));
		press(-6);
		assertEquals("weapon hints", 60, num(tut, "step"));
		waitFor("next", 40000, () -> is(tut, "showNext"));
		press(-6);
		assertEquals("potion hints", 70, num(tut, "step"));
		press(-7);
		// A positive loadStep while loaded is still false marks the loading screen, which shows a
		// tip.
		waitFor("the loading screen", 5000, () -> screen() instanceof GameScreen2 && screen().loadStep > 0
				&& !is(game(), "loaded"));
		assertTrue("a tip", ((Vector) field(game(), "tipLines")).size() > 0);
		GameScreen2 gs = inWorld();
		assertEquals(25, GameConfig.stage);
		// The HUD sits at the bottom of the 320-px screen, one image height up.
		assertEquals(320 - gs.hud.images[0].getHeight(), GameConfig.hudY);
		assertTrue("the info panel", gs.hud.showPanel);
		assertEquals("entry 0 is column 5", 5 * 24 + 3, feetX());
		assertEquals("and row 14", 14 * 24 + 6, feetY());
		assertEquals(5, GameProgress.lifePotions);
		assertEquals(5, GameProgress.flowers);
		assertEquals("the stage's welcome messages", 2, GameScreen.state);
		waitFor("the messages to pass", 30000, () -> GameScreen.state == 0);
	}

	@Test
	public void b_potionsInfoKeyAndRegenerationInStage25() throws Exception {
		// In stage 25 a potion refills hp but the potion count stays at 5.
		GameProgress.hp = 50;
		press(49);
		assertEquals("1 fills hp", GameProgress.maxHp, GameProgress.hp);
		assertEquals("stage 25 hands the potion back", 5, GameProgress.lifePotions);
		assertTrue(hud().hpRefillEffect);
		waitFor("the effect to end", 10000, () -> !hud().hpRefillEffect);
		GameProgress.mp = 10;
		press(51);
		assertEquals("3 fills mp", GameProgress.maxMp, GameProgress.mp);
		assertEquals(5, GameProgress.flowers);
		waitFor("the effect to end", 10000, () -> !hud().mpRefillEffect);
		press(55);
		assertFalse("7 hides the info panel", hud().showPanel);
		press(55);
		assertTrue(hud().showPanel);

		// Stage 25 heals hp only with the ring (item 29) worn, 2 a second.
		GameProgress.hp = 100;
		// Key 7 toggles the panel, so pressing it twice leaves the panel as it was; the release
		// starts the regeneration clock.
		press(55, 55); // a key release starts the clock
		Thread.sleep(2500);
		assertEquals(100, GameProgress.hp);
		GameProgress.equipped[4] = GameProgress.slotIndex(29);
		press(55, 55);
		long t = System.currentTimeMillis();
		waitFor("hp regeneration", 4000, () -> GameProgress.hp >= 102);
		// The bound allows 2 hp per whole second plus one tick: after 1.4 s, hp may be at most 100
		// + 2 * 2 = 104.
		assertTrue(GameProgress.hp <= 100 + 2 * (1 + (System.currentTimeMillis() - t) / 1000));
		// Unequips the ring again, so later tests do not regenerate hp from it.
		GameProgress.equipped[4] = -1;
		// Mp comes back 1 a second once the fire key has started the clock.
		GameProgress.mp = 10;
		press(-5);
		t = System.currentTimeMillis();
		waitFor("mp regeneration", 4000, () -> GameProgress.mp > 10);
		Thread.sleep(1500);
		assertTrue(GameProgress.mp <= 10 + 1 + (System.currentTimeMillis() - t) / 1000);
		// Full hp and mp keep the timed checks of later tests clear of refills.
		GameProgress.hp = GameProgress.maxHp;
		GameProgress.mp = GameProgress.maxMp;
	}

	@Test
	public void c_walkScrollsStopsAtEdgesAndWallsThenLeavesForStage0() throws Exception {
		int x = feetX();
		press(52);
		assertTrue("4 walks left", feetX() < x);
		x = feetX();
		press(54);
		assertTrue("6 walks right", feetX() > x);
		int y = feetY();
		press(50);
		assertTrue("2 walks up", feetY() < y);
		y = feetY();
		press(56);
		assertTrue("8 walks down", feetY() > y);

		frames = 0;
		walk(-3, "the left wall", () -> feetX() < 30 && GameScreen.heroMoveResult == 1);
		// Frames 11 to 13 are the left walk, so the mask 7 << 11 must have all three bits set.
		assertEquals("walk frames 11-13 facing left", 7 << 11, frames & (7 << 11));
		assertEquals("the map stops at its left edge", 0, TileMap.scrollX * 24 + TileMap.pixelX);
		assertTrue("so the hero leaves the centre line", world().hero.x < tools.ScreenSize.centerX - 6);
		walk(-4, "the right wall", () -> feetX() > 200 && GameScreen.heroMoveResult == 1);
		// The map is 12 cells wide and the view 240 px, so the view stops at 288 - 240 = 48 px.
		assertEquals("right edge: 12 cells less the view", 12 * 24 - 240, TileMap.scrollX * 24 + TileMap.pixelX);
		assertTrue(world().hero.x > tools.ScreenSize.centerX - 6);
		assertEquals("standing frame facing right", 15, world().hero.frame);

		// The map is 18 rows tall, so the bottom view starts at 432 - 320 = 112 px.
		assertEquals("the view starts at the bottom edge", 18 * 24 - 320, viewY());
		walk(-1, "the wall at column 9, row 9", () -> GameScreen.heroMoveResult == 1);
		// The feet stop in the first 6 px of row 10, from 240 to 245.
		assertTrue("stopped just below the wall", feetY() >= 10 * 24 && feetY() < 10 * 24 + 6);
		assertTrue("the map scrolled up", viewY() < 18 * 24 - 320);
		// While the map can still scroll, the hero keeps his y near centerY - 24, within 6 px.
		assertTrue("while the hero holds the centre line", Math.abs(world().hero.y - (tools.ScreenSize.centerY - 24)) <= 6);
		walk(-2, "the bottom wall", () -> feetY() > 16 * 24 && GameScreen.heroMoveResult == 1);
		assertEquals(18 * 24 - 320, viewY());

		// Up through the exit in row 0 (code 11), clear of the sign in column 5.
		walk(-3, "column 6", () -> feetX() <= 168);
		assertTrue(feetX() >= 144);
		walk(-1, "stage 0", () -> GameConfig.stage == 0);
		inWorld();
		assertEquals("entry 0 of stage 0: column 11, row 12", 11 * 24 + 3, feetX());
		assertEquals(12 * 24 + 6, feetY());
	}

	@Test
	public void d_layerCodesPotionsUsedUpAndRegenerationInStage0() throws Exception {
		// The raised floor in the south-west: stairs 5 (row 18) and 4 (row 17), floor 2, edge 3.
		walk(-2, "the south wall", () -> feetY() > 19 * 24 && GameScreen.heroMoveResult == 1);
		walk(-3, "columns 3-4", () -> feetX() <= 98);
		// Stepping onto the stairs sets raised, and the move reports code 4.
		walk(-1, "the stairs", () -> world().hero.raised);
		assertEquals(4, GameScreen.heroMoveResult);
		walk(-1, "the edge", () -> GameScreen.heroMoveResult == 3);
		// The edge code 3 stops the raised hero at or below row 14.
		assertTrue("3 stops the raised hero", feetY() >= 14 * 24);
		assertTrue(world().hero.raised);
		walk(-2, "down the stairs", () -> !world().hero.raised);
		assertEquals(5, GameScreen.heroMoveResult);
		walk(-2, "off the stairs", () -> feetY() >= 19 * 24);
		walk(-4, "column 8", () -> feetX() >= 195);
		walk(-1, "row 12", () -> feetY() <= 12 * 24 + 6);
		walk(-3, "columns 3-4", () -> feetX() <= 98);
		// Coming down from row 12 on the ground, code 2 stops the hero at the raised floor.
		walk(-2, "the raised floor", () -> GameScreen.heroMoveResult == 2);
		assertFalse("2 stops a hero on the ground", world().hero.raised);
		assertTrue("who may stand on the edge 3", feetY() + 11 >= 13 * 24 && feetY() + 11 < 14 * 24);

		GameProgress.hp = 50;
		press(49);
		assertEquals(GameProgress.maxHp, GameProgress.hp);
		assertEquals("the potion is used up here", 4, GameProgress.lifePotions);
		waitFor("the effect to end", 10000, () -> !hud().hpRefillEffect);
		GameProgress.mp = 0;
		press(51);
		assertEquals(GameProgress.maxMp, GameProgress.mp);
		assertEquals(4, GameProgress.flowers);
		// At most ten drinks empty the stock; with none left, cell 11 becomes -1.
		for (int i = 0; i < 10 && GameProgress.lifePotions > 0; i++) {
			waitFor("the effect to end", 10000, () -> !hud().hpRefillEffect && !hud().mpRefillEffect);
			press(49);
		}
		assertEquals(-1, GameProgress.storeSlots[11]);
		// Clearing tipShown first means the assert proves that this press raised the tip.
		hud().tipShown = false;
		press(49);
		assertTrue(hud().tipShown);
		assertEquals("物品不足", GameStrings.errorMessages[num(hud(), "tipIndex")]);

		// The village heals 1 hp a second.
		GameProgress.hp = 100;
		press(55, 55);
		long t = System.currentTimeMillis();
		waitFor("hp regeneration", 3000, () -> GameProgress.hp > 100);
		Thread.sleep(2000);
		// In the village, hp regenerates at 1 per second, plus one tick of slack, without the
		// ring.
		assertTrue(GameProgress.hp <= 100 + 1 + (System.currentTimeMillis() - t) / 1000);
	}

	@Test
	public void e_aMapSmallerThanTheViewIsCentredAndNeverScrolls() throws Exception {
		GameScreen2 gs = (GameScreen2) screen();
		int stage = GameConfig.stage;
		int[] view = { TileMap.scrollX, TileMap.scrollY, TileMap.pixelX, TileMap.pixelY };
		// The test map is 8 x 6 cells, entry (3, 3); built beside the running stage, with the loop held.
		synchronized (field(game(), "lock")) {
			GameConfig.stage = 99;
			GameScreen small = new GameScreen(gs, game());
			small.initScene();
			GameConfig.stage = stage;
			// The map is centred: (240 - 192) / 2 = 24 across, and (320 + 24 - 144) / 2 = 100
			// down.
			assertEquals((240 - 8 * 24) / 2, small.mapOffsetX);
			assertEquals((320 + 24 - 6 * 24) / 2, small.mapOffsetY);
			assertEquals(0, TileMap.scrollX + TileMap.pixelX + TileMap.scrollY + TileMap.pixelY);
			int x = small.hero.x;
			// The map does not scroll, so a scroll right of 6 moves the hero instead, and
			// map.scroll returns false.
			small.scrollRight(6);
			assertEquals("the hero walks instead of the map", x + 6, small.hero.x);
			assertFalse(small.map.scroll(0, 6, 0, null));
			assertEquals(0, TileMap.scrollX + TileMap.pixelX);
			TileMap.scrollX = view[0];
			TileMap.scrollY = view[1];
			TileMap.pixelX = view[2];
			TileMap.pixelY = view[3];
		}
	}
}

package ui.game;

import static org.junit.Assert.*;

import java.util.Enumeration;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import abcd.GameConfig;
import abcd.PlayerTest;
import elements.Actor;
import elements.Flags;
import elements.GameProgress;
import elements.SaveEntry;
import ui.intro.IntroScreen;
import ui.menu.MenuScreen;

/**
 * Talk, travel and the ending, played from one new game: stage 25, the village (0), the temple
 * district (7), Dares (20) and the goddess palace (24). Later steps go on from earlier ones.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest extends PlayerTest {

	@Test
	public void a_entryMessagesPassByThemselvesAndKeysSkipThem() throws Exception {
		openMenuItem(toMenu(), 0);
		waitFor("the tutorial", 60000, () -> screen() instanceof TitleScene
				&& (Integer) field(screen(), "state") == 360 && field(screen(), "tutorial") != null);
		// The tutorial takes the right soft key only a few ticks after the last key.
		waitFor("the game", 30000, () -> {
			if (screen() instanceof TitleScene) {
				press(-7);
			}
			return screen() instanceof GameScreen2;
		});
		inWorld();
		assertEquals(25, GameConfig.stage);
		assertEquals(2, GameScreen.state);
		assertEquals("欢迎来到<教学关>", world().messages[0]);
		waitFor("the second message", 3000, () -> world().messageIndex == 1);
		for (int i = 0; i < 20 && GameScreen.state == 2; i++) {
			press(-5);
		}
		assertNull(world().messages[0]);
		assertEquals(0, world().messageIndex);
	}

	@Test
	public void b_talkPagesAndCloses() throws Exception {
		talkTo("51");
		assertTrue(world().dialogShown);
		assertEquals("51", world().dialogBox.key);
		// A key while the page is still being written completes it first.
		waitFor("keys taken", 2000, () -> world().waitTimer >= 4);
		assertFalse(world().dialogBox.revealed());
		press(-5);
		assertEquals(0, world().dialogBox.page);
		assertTrue(world().dialogBox.revealed());
		for (int page = 1; page < 4; page++) {
			confirm();
			assertEquals(page, world().dialogBox.page);
		}
		confirm();
		waitFor("the box closes", 2000, () -> GameScreen.state == 0);
		assertFalse(world().dialogShown);
		int x = cell()[2];
		hold(-3, 300);
		assertTrue(cell()[2] < x);
	}

	@Test
	public void c_doorLeadsToTheVillageWithLoadingBannerAndMusic() throws Exception {
		Object music = GameConfig.music;
		// The feet box always spans two columns: from the left, column 7 puts it on 6 and 7,
		// between the sign (5) and the guide (8), wherever the talk left the hero.
		walk(true, 4);
		walk(true, 7);
		walk(false, 1);
		walk(true, 6);
		walk(false, 0);
		assertEquals("the door's loading screen" + where(), 1, GameScreen2.gameStage);
		assertTrue(((java.util.Vector) field(screen(), "dialogueLines")).size() > 0);
		arrive(0, 11, 12);
		assertEquals(25, GameConfig.prevZone);
		assertNotSame(music, GameConfig.music);
		waitFor("the stage name opens", 5000, () -> (Integer) field(world(), "bannerPhase") == 1);
		waitFor("the stage name closes", 8000, () -> (Integer) field(world(), "bannerPhase") == 3);
	}

	@Test
	public void d_questGiverIsMarkedAndGivesTheQuest() throws Exception {
		Actor blitz = actor("52");
		waitFor("the mark", 2000, () -> blitz.marked);
		walk(false, 7);
		talkTo("52");
		pageOut();
		assertEquals(1, quest(5));
		assertTrue(((GameScreen2) screen()).hud.showMessage);
		waitFor("the mark goes", 2000, () -> !blitz.marked);
	}

	@Test
	public void e_shopOpensFromTheCounterAndTheTalkGoesOnWhenItCloses() throws Exception {
		walk(false, 5);
		walk(true, 5);
		walk(false, 3);
		assertEquals("51", world().dialogBox.key);
		pageOut();
		assertEquals(3, GameScreen2.gameStage);
		assertTrue(((GameScreen2) screen()).shop instanceof ShopScreen);
		press(-7);
		waitFor("the thanks", 3000, () -> GameScreen2.gameStage == 0 && GameScreen.state == 1);
		assertEquals("2", world().dialogBox.key);
		pageOut();
	}

	@Test
	public void f_eventCode20TakesTheHeroToStage7() throws Exception {
		// Rows 5 and 6: the walls of row 4 end the way along row 5 alone.
		walk(false, 6);
		walk(true, 17);
		talkTo("54");
		confirm();
		waitFor("the last page", 5000, () -> world().dialogBox.revealed() && world().waitTimer >= 4);
		// The last page's command sets the code; GameScreen acts on it once the box has closed.
		display().keyPressed(-5);
		long end = System.currentTimeMillis() + 2000;
		while (game().eventCode != 20 && System.currentTimeMillis() < end) {
			Thread.sleep(5);
		}
		display().keyReleased(-5);
		assertEquals(20, game().eventCode);
		assertEquals(1, GameScreen.state);
		assertEquals(0, GameConfig.prevZone);
		arrive(7, 2, 19);
		assertEquals(0, game().eventCode);
		assertEquals(0, GameConfig.entry);
	}

	@Test
	public void g_beatingTheGuardianOpensItsGate() throws Exception {
		waitFor("the guardian's fall", 150000, () -> {
			assertEquals("the guardian's stage" + where(), 7, GameConfig.stage);
			fight(2000);
			return GameScreen.state != 0;
		});
		assertEquals("1", world().dialogBox.key);
		assertEquals(1, world().dialogBox.mode);
		pageOut();
		assertEquals(5, Flags.values[81]);
		assertEquals("its fall gives the pause magic", 27, held(27));
		waitFor("the gate opens", 2000, () -> world().map.tiles[5][6] == 0);
	}

	@Test
	public void h_westExitLeadsBackAndTheQuestIsDone() throws Exception {
		walkFighting(true, 6);
		walkFighting(false, 19);
		walkFighting(true, 0);
		arrive(0, 20, 10);
		assertEquals(7, GameConfig.prevZone);
		assertEquals(1, GameConfig.entry);
		Actor blitz = actor("52");
		walk(true, 16);
		waitFor("the mark of a quest to hand in", 2000, () -> blitz.marked);
		int keys = GameProgress.lifePotions;
		talkTo("52");
		pageOut();
		assertEquals(2, quest(5));
		assertEquals("his reward", keys + 3, GameProgress.lifePotions);
		assertEquals(29, held(29));
		assertEquals(30, held(30));
		waitFor("the mark goes", 2000, () -> !blitz.marked);
	}

	@Test
	public void i_villagersGiveTheirGiftsOnceAndSoDoesBlitz() throws Exception {
		int keys = GameProgress.lifePotions;
		walk(false, 10);
		talkTo("53");
		pageOut();
		walk(false, 12);
		talkTo("54");
		pageOut();
		for (int id = 31; id <= 33; id++) {
			assertEquals(id, held(id));
		}
		assertArrayEquals("one of each fruit", new int[] { 1, 1, 1, 1 }, GameProgress.fruitCounts);
		// A repeat of a gift talk gives nothing more.
		walk(false, 10);
		talkTo("53");
		pageOut();
		talkTo("52");
		pageOut();
		assertArrayEquals(new int[] { 1, 1, 1, 1 }, GameProgress.fruitCounts);
		assertEquals(keys, GameProgress.lifePotions);
	}

	@Test
	public void j_eastExitAndTheOpenGateLeadToStage20() throws Exception {
		walk(false, 10);
		walk(true, 23);
		arrive(7, 2, 19);
		assertEquals(0, GameConfig.prevZone);
		Object music = GameConfig.music;
		walkFighting(true, 6);
		walkFighting(false, 8);
		walkFighting(true, 5);
		walkFighting(false, 0);
		arrive(20, 8, 20);
		assertEquals(7, GameConfig.prevZone);
		assertNotSame(music, GameConfig.music);
	}

	@Test
	public void k_theGoddessEndsTheGameAndAnyKeyGoesBackToTheMenu() throws Exception {
		// Stand-in for the boss fight (combat's own tests play it): Dares has fallen.
		Flags.values[83] = 5;
		walk(false, 0);
		arrive(24, 7, 14);
		assertEquals(20, GameConfig.prevZone);
		talkTo("51");
		for (int page = 0; page < 2; page++) {
			confirm();
		}
		// Only the last page's commands set flag 72; until then the game goes on.
		assertEquals(0, Flags.values[72]);
		assertTrue(screen() instanceof GameScreen2);
		confirm();
		assertEquals(2, Flags.values[72]);
		waitShowing(IntroScreen.class);
		waitFor("the prompt", 30000, () -> (Integer) field(screen(), "state") == 40);
		press(50);
		waitShowing(MenuScreen.class);
	}

	// ---- playing helpers

	static Actor actor(String key) throws Exception {
		return (Actor) world().sceneData.actors.get(key);
	}

	static int box(Actor a, String name) throws Exception {
		return (Integer) field(a, name);
	}

	static int held(int id) {
		return GameProgress.itemSlots[GameProgress.slotIndex(id)];
	}

	static int quest(int n) {
		return ((SaveEntry) GameScreen2.mission.entries.get(Integer.toString(n))).value;
	}

	/** Holds a direction until the hero's cell reaches target on that axis; false if stopped or after 30 s. */
	static boolean walk(boolean horizontal, int target) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		int stage = GameConfig.stage;
		int now = cell()[horizontal ? 0 : 1];
		int key = horizontal ? (target > now ? -4 : -3) : (target > now ? -2 : -1);
		int last = -1;
		long moved = System.currentTimeMillis();
		display().keyPressed(key);
		try {
			while (now != target) {
				if (System.currentTimeMillis() > end) {
					return false;
				}
				Thread.sleep(15);
				if (GameConfig.stage != stage || GameScreen.state != 0) {
					return true;
				}
				int[] c = cell();
				now = c[horizontal ? 0 : 1];
				if (c[horizontal ? 2 : 3] != last) {
					last = c[horizontal ? 2 : 3];
					moved = System.currentTimeMillis();
				} else if (System.currentTimeMillis() - moved > 1000) {
					return false;
				}
			}
			return true;
		} finally {
			display().keyReleased(key);
		}
	}

	static void walkFighting(boolean horizontal, int target) throws Exception {
		for (int i = 0; i < 10 && !walk(horizontal, target); i++) {
			fight(120);
		}
	}

	/** Walks into the actor's collision box until its talk opens. */
	static void talkTo(String key) throws Exception {
		final int[] held = { 0 };
		try {
			waitFor("the talk of " + key, 15000, () -> {
				if (GameScreen.state != 0) {
					return true;
				}
				Actor a = actor(key);
				int[] c = cell();
				int dx = a.x + box(a, "boxX") + box(a, "boxW") / 2 - c[2] - 14;
				int dy = a.y + box(a, "boxY") - 24 + box(a, "boxH") / 2 - c[3] - 36;
				steer(held, Math.abs(dx) >= Math.abs(dy) ? (dx > 0 ? -4 : -3) : (dy > 0 ? -2 : -1));
				return false;
			});
		} finally {
			steer(held, 0);
		}
		assertEquals(1, GameScreen.state);
	}

	/** Rams the nearest live fighter (kinds 100-199) from the side until none is near or a talk opens. */
	static void fight(int range) throws Exception {
		final int[] held = { 0 };
		try {
			waitFor("the fight ends", 90000, () -> {
				if (GameScreen.state != 0) {
					return true;
				}
				int[] c = cell();
				Actor best = null;
				int bestD = range;
				for (Enumeration e = world().sceneData.actors.elements(); e.hasMoreElements();) {
					Actor a = (Actor) e.nextElement();
					int d = Math.abs(a.x - c[2]) + Math.abs(a.y - 24 - c[3]);
					if (a.kind >= 100 && a.kind < 200 && !a.dead && Flags.values[Integer.parseInt(a.flagKey)] != 5 && d < bestD) {
						best = a;
						bestD = d;
					}
				}
				if (best == null) {
					return true;
				}
				int dx = best.x - c[2];
				int dy = best.y - 24 - c[3];
				boolean across = Math.abs(dx) >= Math.abs(dy);
				int key = across ? (dx > 0 ? -4 : -3) : (dy > 0 ? -2 : -1);
				// Head-on both sides lose hp: step aside first.
				if (bestD < 60 && Math.abs(across ? dy : dx) <= 4) {
					key = across ? -1 : -3;
				}
				steer(held, key);
				return false;
			});
		} finally {
			steer(held, 0);
		}
	}

	static void steer(int[] held, int key) {
		if (key != held[0]) {
			if (held[0] != 0) {
				display().keyReleased(held[0]);
			}
			if (key != 0) {
				display().keyPressed(key);
			}
			held[0] = key;
		}
	}

	/** Confirms the dialog page once it is written and keys are taken again. */
	static void confirm() throws Exception {
		waitFor("the page", 5000, () -> GameScreen.state != 1 || world().dialogBox.revealed() && world().waitTimer >= 4);
		press(-5);
	}

	static void pageOut() throws Exception {
		for (int i = 0; i < 12 && GameScreen.state == 1; i++) {
			confirm();
		}
		waitFor("the talk ends", 3000, () -> GameScreen.state != 1);
	}

	/** Waits for the stage after a warp and checks the hero's entry cell. */
	static void arrive(int stage, int col, int row) throws Exception {
		waitFor("the loading screen", 3000, () -> GameScreen2.gameStage == 1);
		waitFor("stage " + stage, 20000, () -> GameConfig.stage == stage && GameScreen2.gameStage == 0
				&& ((GameScreen2) screen()).stageScene.hero != null && GameScreen.state == 0);
		int[] c = cell();
		assertEquals(col, c[0]);
		assertEquals(row, c[1]);
	}
}

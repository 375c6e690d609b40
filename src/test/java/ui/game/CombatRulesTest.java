/*
 * Checks the combat rules by calling them on the running game instead of playing fights. The first
 * test starts a new game and waits until the hero stands in the world; later steps invoke private
 * GameScreen methods by reflection and set GameProgress's static fields directly. The tests run in
 * name order and share that state, so the accessories assigned in b_ are still there when c_ and
 * e_ equip them.
 */
package ui.game;

import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import abcd.GameConfig;
import abcd.PlayerTest;
import elements.GameProgress;

/**
 * The combat rules, called on the running game in stage 25 (no enemies there):
 * GameScreen's damage rules, the accessories 29-33, the magic check, levels and experience.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatRulesTest extends PlayerTest {
	/**
	 * Takes the first declared method with that name on the current world, whatever its
	 * parameters; int arguments are boxed, and the result must be an Integer.
	 */
	static int call(String name, Object... args) throws Exception {
		for (Method m : GameScreen.class.getDeclaredMethods()) {
			if (m.getName().equals(name)) {
				m.setAccessible(true);
				return (Integer) m.invoke(world(), args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** A shot's damage through applyShotDamage: the enemy's new hp. */
	static int shot(int maxHp, int damage, int hp) throws Exception {
		return call("applyShotDamage", maxHp, damage, hp);
	}

	/** One exchange through applyResult: the enemy's new hp; the hero's hp and mp change too. */
	static int ram(int mode, int maxHp, int damage, int hp, int incoming) throws Exception {
		return call("applyResult", mode, maxHp, damage, hp, incoming);
	}

	@Test
	public void a_damageAndItsFloors() throws Exception {
		openMenuItem(toMenu(), 0);
		// While the title scene sits in the tutorial, state 360, each poll presses the right soft
		// key to skip it; polling ends once GameScreen2 shows.
		waitFor("the game", 90000, () -> {
			if (screen() instanceof TitleScene && (Integer) field(screen(), "state") == 360) {
				press(-7);
			}
			return screen() instanceof GameScreen2;
		});
		inWorld();
		// The hero's losses below add up: 1, then 12, hence hp - 13.
		int hp = GameProgress.hp;
		assertEquals("shot", 50, shot(80, 30, 80));
		assertEquals("a shot takes at least 1", 79, shot(80, -5, 80));
		assertEquals("enemy hp stops at 0", 0, shot(80, 100, 20));
		assertEquals("the HUD bar's full mark", 80, GameProgress.enemyMaxHp);
		assertEquals("ram from the side: at least 1", 79, ram(0, 80, -4, 80, 50));
		assertEquals("and the hero is untouched", hp, GameProgress.hp);
		assertEquals("head-on", 50, ram(1, 80, 30, 80, -3));
		assertEquals("the hero takes at least 1", hp - 1, GameProgress.hp);
		assertEquals(70, ram(1, 80, 10, 80, 12));
		assertEquals(hp - 13, GameProgress.hp);
		// Mode 2 leaves the hero alone and returns 70, the previous exchange's result, though 30
		// damage would give 50.
		assertEquals("another mode keeps the last result", 70, ram(2, 80, 30, 80, 12));
		assertEquals(hp - 13, GameProgress.hp);
		// The shield: mp takes the hit first, hp only what mp cannot.
		((GameScreen2) screen()).mpRestoreTime = 0;
		((GameScreen2) screen()).hud.shieldActive = true;
		// With the shield on, 12 incoming against 20 mp leaves 8 mp and hp unchanged; against 5
		// mp, mp drops to 0 and hp takes the other 7, so hp - 20.
		GameProgress.mp = 20;
		ram(1, 80, 10, 80, 12);
		assertEquals(8, GameProgress.mp);
		assertEquals(hp - 13, GameProgress.hp);
		GameProgress.mp = 5;
		ram(1, 80, 10, 80, 12);
		assertEquals(0, GameProgress.mp);
		assertEquals(hp - 20, GameProgress.hp);
		((GameScreen2) screen()).hud.shieldActive = false;
	}

	@Test
	public void b_accessoriesRegenDoubleShotsRaiseRamsDodgeAndHalveCosts() throws Exception {
		for (int id = 27; id <= 33; id++) {
			GameProgress.assignItem(id, 1);
		}
		GameProgress.equipped[4] = GameProgress.slotIndex(29);
		GameProgress.hp = GameProgress.maxHp - 10;
		GameScreen2 game = (GameScreen2) screen();
		// Moving the last regen time one second back makes one second's regeneration due: 2 hp.
		game.lastTime = ui.game.GameCanvas.currentTime() - 1000;
		game.hud.regenerateHp();
		assertEquals("29: +2 hp a second while standing", GameProgress.maxHp - 8, GameProgress.hp);
		GameProgress.equipped[4] = -1;
		game.lastTime = ui.game.GameCanvas.currentTime() - 1000;
		game.hud.regenerateHp();
		assertEquals("none outside the villages without it", GameProgress.maxHp - 8, GameProgress.hp);
		GameProgress.equipped[4] = GameProgress.slotIndex(30);
		assertEquals("30: shots deal double", 60, shot(80, 10, 80));
		GameProgress.equipped[4] = GameProgress.slotIndex(31);
		// With 31, a ram's 10 damage becomes 15, so 80 leaves 65 in both modes.
		assertEquals("31: rams deal half again", 65, ram(0, 80, 10, 80, 0));
		assertEquals(65, ram(1, 80, 10, 80, 5));
		GameProgress.equipped[4] = GameProgress.slotIndex(32);
		// A huge hp keeps the hero alive over 400 hits; a dodge shows as unchanged hp, about 40
		// expected.
		GameProgress.hp = 100000;
		int dodged = 0;
		for (int i = 0; i < 400; i++) {
			int hp = GameProgress.hp;
			ram(1, 80, 10, 80, 5);
			dodged += GameProgress.hp == hp ? 1 : 0;
		}
		assertTrue("32: about one hit in ten is dodged: " + dodged, dodged > 10 && dodged < 100);
		GameProgress.hp = GameProgress.maxHp;
		GameProgress.equipped[4] = GameProgress.slotIndex(33);
		int[] magic = { 24, 25, 27 };
		int[] cost = { 5, 10, 15 };
		for (int i = 0; i < 3; i++) {
			GameProgress.equipped[3] = GameProgress.slotIndex(magic[i]);
			GameProgress.mp = 80;
			GameProgress.castMagic();
			assertEquals("33: half the cost of " + magic[i], 80 - cost[i], GameProgress.mp);
		}
	}

	@Test
	public void c_theMagicCheckAnswersByMagicPlaceAndMp() throws Exception {
		GameProgress.equipped[4] = -1;
		GameProgress.equipped[3] = -1;
		// No magic answers 6. Per magic, the rows give the answer and the mp spent; with one mp
		// too few it answers 2 and spends nothing. For 26 and 28, which cost nothing, that check
		// is skipped.
		assertEquals("no magic", 6, GameProgress.castMagic());
		int[] magic = { 24, 25, 27, 26, 28 };
		int[] answer = { 0, 0, 7, 3, 3 };
		int[] cost = { 10, 20, 30, 0, 0 };
		for (int i = 0; i < magic.length; i++) {
			GameProgress.equipped[3] = GameProgress.slotIndex(magic[i]);
			GameProgress.mp = 80;
			assertEquals("magic " + magic[i], answer[i], GameProgress.castMagic());
			assertEquals(80 - cost[i], GameProgress.mp);
			GameProgress.mp = cost[i] - 1;
			if (cost[i] > 0) {
				assertEquals("too little mp for " + magic[i], 2, GameProgress.castMagic());
				assertEquals(cost[i] - 1, GameProgress.mp);
			}
		}
		// In stage 3 castMagic answers 1; the stage goes back to 25 for the later tests.
		GameConfig.stage = 3;
		assertEquals("no combat in the village and its houses", 1, GameProgress.castMagic());
		GameConfig.stage = 25;
	}

	@Test
	public void d_levelThresholdsAndTheExperienceScale() throws Exception {
		// The new game starts at level 28: 199 exp stays, one more reaches 29, adding 3 attack and
		// 12 hp and maxHp.
		assertEquals(28, GameProgress.level);
		GameProgress.gainExp(199);
		assertEquals(28, GameProgress.level);
		int hp = GameProgress.hp, attack = GameProgress.attack;
		GameProgress.gainExp(1);
		assertEquals(29, GameProgress.level);
		assertTrue(GameProgress.leveledUp);
		assertEquals(500, GameProgress.nextExp);
		assertEquals(attack + 3, GameProgress.attack);
		assertEquals(hp + 12, GameProgress.hp);
		assertEquals(212, GameProgress.maxHp);
		GameProgress.gainExp(1800);
		assertEquals("several levels at once", 33, GameProgress.level);
		assertEquals(2700, GameProgress.nextExp);
		GameProgress.gainExp(1000000);
		assertEquals("the cap", 50, GameProgress.level);
		assertEquals(29900, GameProgress.nextExp);
		assertEquals(200 + 12 * 22, GameProgress.maxHp);
		// Each row is three scaleByTier arguments and the result: 40 becomes 36 when the second is
		// one above the third, 52 when three below.
		int[][] scale = { { 40, 28, 28, 40 }, { 40, 29, 28, 36 }, { 40, 28, 31, 52 }, { 40, 40, 28, 20 }, { 40, 28, 45, 60 },
				{ 1, 40, 28, 1 }, { 0, 28, 28, 0 } };
		for (int[] s : scale) {
			assertEquals(s[3], GameProgress.scaleByTier(s[0], s[1], s[2]));
		}
	}

	@Test
	public void e_returnMagicWithTheRingCosts20() throws Exception {
		// Return magic with ring 33 still spends 20 of 60 mp when cast in play; 53 is the 5 key,
		// which casts.
		GameProgress.equipped[3] = GameProgress.slotIndex(26);
		GameProgress.equipped[4] = GameProgress.slotIndex(33);
		GameProgress.mp = 60;
		for (int i = 0; i < 20 && GameScreen.state == 2; i++) {
			press(-5);
		}
		waitFor("fire ready", 3000, () -> world().actionTimer > 2 && GameScreen.state == 0);
		press(53);
		waitFor("the cast", 2000, () -> GameConfig.stage == 0);
		assertEquals(40, GameProgress.mp);
		waitFor("the village", 20000, () -> GameScreen2.gameStage == 0);
	}
}

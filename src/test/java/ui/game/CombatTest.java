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
import elements.Hud;
import tools.GameStrings;
import ui.menu.MenuScreen;

/**
 * Combat and magic played from one new game: magic in stage 25 and the village, the fighters, a level up,
 * the guardian and the turret of stage 7, the boss of stage 20, return, pause and shield magic,
 * and death. Later steps go on from earlier ones; walking and talking use StoryTest's helpers.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatTest extends PlayerTest {
	static Hud hud() throws Exception {
		return ((GameScreen2) screen()).hud;
	}

	static String tip() throws Exception {
		return hud().tipShown ? GameStrings.errorMessages[(Integer) field(hud(), "tipIndex")] : null;
	}

	static Actor actor(String key) throws Exception {
		return StoryTest.actor(key);
	}

	/** Fire (5) once the key is taken again. */
	static void fire() throws Exception {
		waitFor("fire ready", 3000, () -> world().actionTimer > 2);
		press(53);
	}

	/** Walk frames of the live fighters in sight: any chase step changes them. */
	static String steps() throws Exception {
		String s = "";
		int[] c = StoryTest.cell();
		for (Enumeration e = world().sceneData.actors.elements(); e.hasMoreElements();) {
			Actor a = (Actor) e.nextElement();
			boolean near = Math.abs(a.x - c[2]) < 200 && Math.abs(a.y - c[3]) < 200;
			s += a.kind >= 100 && a.kind < 199 && !a.dead && near ? a.kind + ":" + a.frame + " " : "";
		}
		return s;
	}

	/** Keys 1 (a potion: hp to full) and 3 (a flower: mp to full) when low, then waits for mp. */
	static void refill(int mp) throws Exception {
		if (GameProgress.hp < 100 && GameProgress.lifePotions > 0) {
			waitFor("the refill effects end", 5000, () -> !hud().hpRefillEffect && !hud().mpRefillEffect);
			press(49);
		}
		if (GameProgress.mp < mp && GameProgress.flowers > 0) {
			waitFor("the refill effects end", 5000, () -> !hud().hpRefillEffect && !hud().mpRefillEffect);
			press(51);
		}
		waitFor("mp " + mp, 90000, () -> {
			if (GameProgress.hp < 60 && GameProgress.lifePotions > 0 && !hud().hpRefillEffect && !hud().mpRefillEffect) {
				press(49);
			}
			return GameProgress.mp >= mp;
		});
	}

	/** Equipment tab of the in-game menu: the cursor to slot, OK, and back to the world. */
	static void equip(int slot) throws Exception {
		InGameMenuTest.openTab(3);
		waitFor("the equipment grid", 3000, () -> GameCanvas.screenState == 3);
		for (int i = 0; i < slot / 5; i++) {
			press(-2);
		}
		for (int i = 0; i < slot % 5; i++) {
			press(-4);
		}
		press(-5, -7);
		waitFor("the world", 3000, () -> GameScreen2.gameStage == 0);
		assertEquals(slot, GameProgress.equipped[slot / 5]);
	}

	/** Rams the nearest live enemy of kinds lo to hi - 1 from the side until done holds; drinks a potion when low. */
	static void fightUntil(String what, int lo, int hi, Condition done) throws Exception {
		fightUntil(what, lo, hi, 0, done);
	}

	/** The same, but the hero stands still while the enemy is nearer than stand px, so it strikes him. */
	static void fightUntil(String what, int lo, int hi, int stand, Condition done) throws Exception {
		int[] held = { 0 };
		try {
			waitFor(what, 180000, () -> {
				if (done.holds()) {
					return true;
				}
				int[] c = StoryTest.cell();
				Actor best = null;
				int bestD = 1 << 20;
				for (Enumeration e = world().sceneData.actors.elements(); e.hasMoreElements();) {
					Actor a = (Actor) e.nextElement();
					int d = Math.abs(a.x - c[2]) + Math.abs(a.y - 24 - c[3]);
					if (a.kind >= lo && a.kind < hi && !a.dead && Flags.values[Integer.parseInt(a.flagKey)] != 5 && d < bestD) {
						best = a;
						bestD = d;
					}
				}
				int key = 0;
				if (best != null && GameScreen.state == 0 && bestD >= stand) {
					int dx = best.x - c[2], dy = best.y - 24 - c[3];
					boolean across = Math.abs(dx) >= Math.abs(dy);
					key = across ? (dx > 0 ? -4 : -3) : (dy > 0 ? -2 : -1);
					if (bestD < 60 && Math.abs(across ? dy : dx) <= 4) {
						key = across ? -1 : -3;
					}
				}
				StoryTest.steer(held, key);
				if (GameProgress.hp < 60 && GameProgress.lifePotions > 0 && !hud().hpRefillEffect && !hud().mpRefillEffect) {
					press(49);
				}
				return false;
			});
		} finally {
			StoryTest.steer(held, 0);
		}
	}

	/**
	 * Walks the hero below the turret (columns 13 to 22, rows 8 to 11; it does not stop him, and
	 * from above it his shots miss): from the upper rooms by the passage in row 8, from the lower
	 * room along row 14 and up through the gap in row 12. Fighters push him about, so the walk goes
	 * on until he is there, and he faces up again.
	 */
	static void underTurret() throws Exception {
		for (int i = 0; i < 5 && (StoryTest.cell()[0] < 13 || StoryTest.cell()[1] < 8 || StoryTest.cell()[1] > 11); i++) {
			StoryTest.walkFighting(false, StoryTest.cell()[1] < 12 ? 8 : 14);
			StoryTest.walkFighting(true, 17);
			StoryTest.walkFighting(false, 10);
		}
		if (world().heroFacing != 0) {
			press(-1);
		}
	}

	@Test
	public void a_magicNeedsASkillThenFiresAShotForItsMp() throws Exception {
		openMenuItem(toMenu(), 0);
		waitFor("the game", 90000, () -> {
			if (screen() instanceof TitleScene && (Integer) field(screen(), "state") == 360) {
				press(-7);
			}
			return screen() instanceof GameScreen2;
		});
		inWorld();
		for (int i = 0; i < 20 && GameScreen.state == 2; i++) {
			press(-5);
		}
		fire();
		assertEquals("请<激活魔法技能>", tip());
		assertNull(world().heroShots.head);
		equip(15);
		fire();
		Actor shot = (Actor) world().heroShots.head;
		assertTrue(shot.projectile);
		assertEquals("the shot flies the way the hero faces", 3, shot.heading);
		assertEquals(70, GameProgress.mp);
	}

	@Test
	public void b_theVillageIsNoCombatArea() throws Exception {
		StoryTest.walk(true, 7);
		StoryTest.walk(false, 1);
		StoryTest.walk(true, 6);
		StoryTest.walk(false, 0);
		StoryTest.arrive(0, 11, 12);
		int mp = GameProgress.mp;
		fire();
		assertEquals("非战斗区域", tip());
		assertTrue("nothing spent", GameProgress.mp >= mp);
		assertNull(world().heroShots.head);
	}

	@Test
	public void c_fightersChaseRamsHurtThemAndABeatenOnePaysAndComesBack() throws Exception {
		StoryTest.walk(false, 10);
		StoryTest.walk(true, 23);
		StoryTest.arrive(7, 2, 19);
		Actor f = actor("55");
		int[] c = StoryTest.cell();
		int d = Math.abs(f.x - c[2]) + Math.abs(f.y - c[3]);
		waitFor("the fighter chases", 3000, () -> Math.abs(f.x - c[2]) + Math.abs(f.y - c[3]) < d - 20);
		Actor[] hit = { null };
		fightUntil("a ram from the side", 100, 199, () -> {
			for (Enumeration e = world().sceneData.actors.elements(); e.hasMoreElements();) {
				Actor a = (Actor) e.nextElement();
				if (a.kind >= 100 && a.kind < 199 && a.touching && a.hit && a.stats.hp <= a.stats.maxHp - 30 && a.frame == 3 + a.facing * 4) {
					hit[0] = a;
				}
			}
			return hit[0] != null;
		});
		assertNotNull("the damage number rises", world().effects.head);
		assertNotNull("debris flies", ((GameScreen2) screen()).dropDisplayList.head);
		assertEquals("the HUD's enemy bar is full at its max hp", 80, GameProgress.enemyMaxHp);
		fightUntil("a fighter falls and pays", 100, 199, () -> hud().coinTimer > 0 && hud().coinGain > 0);
		int kills = GameProgress.exp / GameProgress.scaleByTier(40, 28, 28);
		assertEquals(kills * 40, GameProgress.exp);
		assertEquals(kills * 100, GameProgress.gold);
		assertEquals("获得金钱x100 shows", 100, hud().coinGain);
		Actor beaten = null;
		for (Enumeration e = world().sceneData.actors.elements(); e.hasMoreElements();) {
			Actor a = (Actor) e.nextElement();
			beaten = a.dead && a.kind < 199 && (beaten == null || a.respawnTimer < beaten.respawnTimer) ? a : beaten;
		}
		long t = System.currentTimeMillis();
		Actor back = beaten;
		fightUntil("the beaten fighter comes back", 100, 199, () -> !back.dead);
		assertTrue("after 200 passes", System.currentTimeMillis() - t > 10000);
		assertEquals(back.stats.maxHp, back.stats.hp);
	}

	@Test
	public void d_experiencePastTheThresholdRaisesTheLevelWithGlowAndSparks() throws Exception {
		fightUntil("level 29", 100, 199, () -> GameProgress.level == 29);
		assertTrue(GameProgress.leveledUp);
		waitFor("sparks", 1000, () -> {
			for (int i = 0; i < hud().sparks.length; i++) {
				if (hud().sparks[i] != null) {
					return true;
				}
			}
			return false;
		});
		assertEquals(53, GameProgress.attack);
		assertEquals(44, GameProgress.defense);
		assertEquals(212, GameProgress.maxHp);
		assertEquals(500, GameProgress.nextExp);
		waitFor("the glow ends", 5000, () -> !GameProgress.leveledUp);
	}

	@Test
	public void e_theFallenGuardianRestoresTheHeroAndOpensItsDialog() throws Exception {
		StoryTest.walkFighting(false, 18);
		StoryTest.walkFighting(true, 6);
		StoryTest.walkFighting(false, 8);
		fightUntil("the guardian falls", 199, 200, () -> GameScreen.state == 1);
		assertTrue(actor("53").dead);
		assertEquals("1", world().dialogBox.key);
		assertEquals(GameProgress.maxHp, GameProgress.hp);
		assertEquals(212 + 12 * (GameProgress.level - 29), GameProgress.maxHp);
		StoryTest.pageOut();
		assertEquals(5, Flags.values[81]);
	}

	@Test
	public void f_theTurretShellsBurstAndOnlyUpwardShotsHurtIt() throws Exception {
		Actor turret = actor("54");
		underTurret();
		assertEquals(4, world().bulletGrid.length);
		waitFor("a shell bursts into shots", 15000, () -> world().bulletGrid[0][1].visible || world().bulletGrid[1][1].visible);
		press(-3);
		int hp = turret.stats.hp;
		fire();
		waitFor("the side shot is spent", 2000, () -> world().heroShots.head == null);
		assertTrue("a side shot does not hurt it", turret.stats.hp > hp - 10);
		// A shot that hits him as he walks right stops him on the hit frame of that row.
		display().keyPressed(-4);
		try {
			waitFor("the walk right", 2000, () -> world().hero.frame > 15);
			waitFor("a hit as he walks right", 60000, () -> world().hero.frame % 5 == 4 || world().hero.frame > 19);
		} finally {
			display().keyReleased(-4);
		}
		assertTrue("hit frame " + world().hero.frame, world().hero.frame < 20);
		int[] hurt = { 0 };
		waitFor("the turret's fall", 300000, () -> {
			refill(10);
			underTurret();
			int before = turret.stats.hp;
			fire();
			waitFor("the shot is spent", 2000, () -> world().heroShots.head == null || GameScreen.state != 0);
			hurt[0] += before - turret.stats.hp >= GameProgress.attack * 4 / 5 - 10 ? 1 : 0;
			return GameScreen.state != 0;
		});
		assertTrue("the turret falls; state " + GameScreen.state + ", hp " + GameProgress.hp, turret.dead);
		assertTrue("upward shots hurt it", hurt[0] > 0);
		assertNull(world().bulletGrid);
		assertEquals("1", world().dialogBox.key);
		StoryTest.pageOut();
		assertEquals(5, Flags.values[82]);
		assertEquals("its fall gives the shield magic", 28, StoryTest.held(28));
	}

	@Test
	public void g_theBossTradesDamageInStage20WhereMagicIsSealed() throws Exception {
		Object music = GameConfig.music;
		StoryTest.walkFighting(false, 8);
		StoryTest.walkFighting(true, 5);
		StoryTest.walkFighting(false, 0);
		StoryTest.arrive(20, 8, 20);
		assertNotSame("the boss music", music, GameConfig.music);
		int mp = GameProgress.mp;
		fire();
		assertEquals("魔法被封印", tip());
		assertTrue(GameProgress.mp >= mp);
		Actor boss = actor("53");
		waitFor("the boss's shells", 5000, () -> world().bulletGrid != null && world().bulletGrid[0][0].tracking);
		assertEquals(9, world().bulletGrid[0].length);
		int bossHp = boss.stats.hp;
		fightUntil("contact with the boss", 201, 202, () -> boss.touching && boss.stats.hp <= bossHp - (GameProgress.attack - 30));
		assertTrue("the boss strikes back", GameProgress.hp <= GameProgress.maxHp - (54 - GameProgress.defense));
		// Stand-in for the rest of the long fight: the boss is at its last hit point.
		boss.stats.hp = 1;
		fightUntil("the boss falls", 201, 202, () -> GameScreen.state == 1);
		assertTrue(boss.dead);
		assertNull(world().bulletGrid);
		StoryTest.pageOut();
		assertEquals(5, Flags.values[83]);
	}

	@Test
	public void h_returnMagicTakesTheHeroToTheVillageFor40Mp() throws Exception {
		// From the right of the exit column, so the feet box misses the wall beside it.
		StoryTest.walk(false, 12);
		StoryTest.walk(true, 10);
		StoryTest.walk(true, 8);
		StoryTest.walk(false, 23);
		StoryTest.arrive(7, 5, 2);
		equip(17);
		refill(40);
		int mp = GameProgress.mp;
		fire();
		StoryTest.arrive(0, 11, 12);
		assertEquals(mp - 40, GameProgress.mp, 2);
	}

	@Test
	public void i_pauseMagicStopsTheFightersForThreeSecondsAndTheShieldTakesHitsOnMp() throws Exception {
		StoryTest.walk(false, 10);
		StoryTest.walk(true, 23);
		StoryTest.arrive(7, 2, 19);
		// The guardian's and the turret's falls gave these two magics.
		equip(18);
		refill(30);
		waitFor("fighters in sight", 30000, () -> !steps().isEmpty());
		int mp = GameProgress.mp;
		fire();
		long t = System.currentTimeMillis();
		assertTrue(hud().timerActive);
		assertEquals(mp - 30, GameProgress.mp, 1);
		String steps = steps();
		Thread.sleep(1000);
		assertEquals("no walk step while frozen", steps, steps());
		waitFor("the countdown ends", 6000, () -> !hud().timerActive);
		assertTrue(System.currentTimeMillis() - t > 2500);
		waitFor("they chase again", 3000, () -> !steps.equals(steps()));
		equip(19);
		assertTrue(hud().shieldActive);
		refill(10);
		int hp = GameProgress.hp;
		// Regeneration only raises mp, so a drop between two looks is a hit the shield took.
		int[] last = { GameProgress.mp };
		fightUntil("a hit taken on mp", 100, 199, 48, () -> {
			boolean hit = GameProgress.mp < last[0];
			last[0] = GameProgress.mp;
			return hit;
		});
		assertTrue(GameProgress.hp >= hp);
	}

	@Test
	public void j_atHp0TheDeathSequenceLeadsBackToTheMainMenu() throws Exception {
		equip(15);
		assertFalse(hud().shieldActive);
		// Stand-in for a long loss: the hero is nearly beaten, and the fighters finish it.
		GameProgress.hp = 3;
		waitFor("death", 30000, () -> GameScreen.state == 5);
		waitFor("the end text", 10000, () -> world().deathTimer > 15);
		press(-5);
		waitShowing(MenuScreen.class);
	}
}

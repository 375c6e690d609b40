package abcd;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import elements.TileMap;
import ui.Screen;
import ui.game.GameScreen;
import ui.game.GameScreen2;
import ui.logo.LogoScreen;
import ui.menu.MenuScreen;

/**
 * Starts abcd.GameMIDlet on MicroEmulator's headless 240x320 device once per test class (each
 * class runs in its own JVM) and plays it with the player's keys: the splash passes by itself.
 */
public abstract class PlayerTest {
	public interface Condition {
		boolean holds() throws Exception;
	}

	@BeforeClass
	public static void startMidlet() throws Exception {
		System.setProperty("java.awt.headless", "true");
		new Thread(new Runnable() {
			public void run() {
				org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice",
						"240", "320", "abcd.GameMIDlet" });
			}
		}).start();
		waitFor("the splash hands over to the game canvas", 30000, new Condition() {
			public boolean holds() {
				return MIDletBridge.getMIDletAccess() != null && display() != null
						&& display().getCurrent() instanceof GameCanvas;
			}
		});
	}

	protected static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	protected static GameCanvas game() {
		return (GameCanvas) display().getCurrent();
	}

	protected static Object field(Object owner, String name) throws Exception {
		Class c = owner.getClass();
		while (c.getSuperclass() != null) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(owner);
			} catch (NoSuchFieldException e) {
				c = c.getSuperclass();
			}
		}
		throw new NoSuchFieldException(name);
	}

	protected static Screen screen() throws Exception {
		return (Screen) field(game(), "screen");
	}

	/** The current screen, once the canvas has finished loading it. */
	protected static boolean showing(Class type) throws Exception {
		return type.isInstance(screen()) && ((Boolean) field(game(), "loaded")).booleanValue();
	}

	protected static void waitFor(String what, int ms, Condition c) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!c.holds()) {
			assertTrue("timed out waiting until " + what + where(), System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/** Hero feet-box centre cell and world px: {col, row, x, y}. */
	protected static int[] cell() throws Exception {
		int x = world().hero.x + TileMap.pixelX + TileMap.tileSize * TileMap.scrollX;
		int y = world().hero.y + TileMap.pixelY + TileMap.tileSize * TileMap.scrollY;
		return new int[] { (x + 14) / 24, (y + 36) / 24, x, y };
	}

	/** For failure messages: the stage, the world's state and the hero's cell, or nothing outside the world. */
	protected static String where() {
		try {
			int[] c = cell();
			return " (stage " + GameConfig.stage + ", state " + GameScreen.state + ", hero at cell " + c[0] + ", " + c[1] + ")";
		} catch (Exception e) {
			return "";
		}
	}

	protected static void waitShowing(final Class type) throws Exception {
		waitFor(type.getName() + " shows", 30000, new Condition() {
			public boolean holds() throws Exception {
				return showing(type);
			}
		});
	}

	/** Presses and releases each key as a player does, a few ticks apart. */
	protected static void press(int... keys) throws Exception {
		for (int i = 0; i < keys.length; i++) {
			display().keyPressed(keys[i]);
			Thread.sleep(150);
			display().keyReleased(keys[i]);
			Thread.sleep(250);
		}
	}

	protected static void hold(int key, int ms) throws Exception {
		display().keyPressed(key);
		Thread.sleep(ms);
		display().keyReleased(key);
		Thread.sleep(150);
	}

	/** From the MIDlet's start: the logo, the sound prompt (right soft key: off), the title, the menu. */
	protected static MenuScreen toMenu() throws Exception {
		waitShowing(LogoScreen.class);
		waitFor("the sound prompt", 20000, new Condition() {
			public boolean holds() throws Exception {
				return !(screen() instanceof LogoScreen) || ((LogoScreen) screen()).state == -50;
			}
		});
		press(-7);
		waitShowing(MenuScreen.class);
		final MenuScreen menu = (MenuScreen) screen();
		waitFor("the main list", 10000, new Condition() {
			public boolean holds() throws Exception {
				return ((Integer) field(menu, "state")).intValue() == 6;
			}
		});
		return menu;
	}

	/** Moves the menu cursor to item and opens it. */
	protected static void openMenuItem(final MenuScreen menu, final int item) throws Exception {
		for (int i = 0; i < 10 && ((Integer) field(menu, "selected")).intValue() != item; i++) {
			press(-2);
			Thread.sleep(400);
		}
		press(-5);
	}

	/** A new game from the menu, with the story and the tutorial skipped by the right soft key. */
	protected static GameScreen2 newGame() throws Exception {
		openMenuItem(toMenu(), 0);
		waitShowing(ui.game.TitleScene.class);
		waitFor("the tutorial", 60000, new Condition() {
			public boolean holds() throws Exception {
				// The tutorial takes keys from its step 10, after its 20-tick title.
				return !(screen() instanceof ui.game.TitleScene) || ((Integer) field(screen(), "state")).intValue() == 360
						&& ((Integer) field(field(screen(), "tutorial"), "step")).intValue() == 10;
			}
		});
		press(-7);
		return inWorld();
	}

	/** Waits until the stage is loaded and the hero stands in it. */
	protected static GameScreen2 inWorld() throws Exception {
		waitShowing(GameScreen2.class);
		waitFor("the stage", 30000, new Condition() {
			public boolean holds() throws Exception {
				return GameScreen2.gameStage == 0 && ((GameScreen2) screen()).stageScene != null
						&& ((GameScreen2) screen()).stageScene.hero != null;
			}
		});
		return (GameScreen2) screen();
	}

	protected static GameScreen world() throws Exception {
		return ((GameScreen2) screen()).stageScene;
	}

	/** Holds a key (walking, say) until the condition holds, then lets it go. */
	protected static void holdUntil(int key, String what, Condition c) throws Exception {
		display().keyPressed(key);
		try {
			waitFor(what, 20000, c);
		} finally {
			display().keyReleased(key);
		}
		Thread.sleep(200);
	}
}

package abcd;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import ui.Screen;
import ui.game.GameScreen2;
import ui.game.TitleScene;
import ui.intro.IntroScreen;
import ui.logo.LogoScreen;
import ui.menu.MenuScreen;

/**
 * The main full-screen canvas. Its thread runs one tick every TICK_MS: it loads the current
 * screen step by step, then ticks and paints it. Screens are numbered 2 story, 3 main menu, 4
 * game, 8 ending; the logo screen comes first and has no number.
 */
public final class GameCanvas extends Canvas implements Runnable {
	// Length of one tick in ms; screen timings are counted in ticks.
	private static final int TICK_MS = 70;

	// Key held down, or 0 once it is released.
	public static int keyState = 0;
	// 10 opens the in-game menu at the save prompt.
	public int pendingState = 0;
	// 20 sends the hero to stage 7.
	public int eventCode = 0;

	private final GameMIDlet midlet;
	private Screen screen = null;
	// True once the current screen's initScene has returned true.
	private boolean loaded = false;
	// Screen asked for by switchScreen, -1 for none; the loop applies it before the next tick.
	private int nextScreen = -1;
	// Cleared by GameMIDlet.destroyApp to end the loop.
	volatile boolean running = false;
	// Ticks and input handlers never run at the same time.
	private final Object lock = new Object();

	public GameCanvas(GameMIDlet midlet) {
		this.midlet = midlet;
		setFullScreenMode(true);
	}

	/** Starts the game thread on the logo screen. */
	public final void start() {
		screen = new LogoScreen(this);
		running = true;
		new Thread(this).start();
	}

	/**
	 * Asks for screen id. The old screen keeps running until the current tick or input handler
	 * returns, so a screen may call this from its own tick or key handler.
	 */
	public final void switchScreen(int id) {
		nextScreen = id;
	}

	public final void run() {
		while (running) {
			long start = System.currentTimeMillis();
			synchronized (lock) {
				if (nextScreen >= 0) {
					applySwitch();
				}
				// The screen is ticked only after its last loading step.
				if (!loaded) {
					loaded = screen.initScene();
				} else {
					screen.tick();
				}
			}
			if (loaded) {
				repaint();
				serviceRepaints();
			}
			long spent = System.currentTimeMillis() - start;
			if (spent < TICK_MS) {
				try {
					Thread.sleep(TICK_MS - spent);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	// The old screen is released before the new one is built, so their resources never overlap.
	private void applySwitch() {
		int id = nextScreen;
		nextScreen = -1;
		loaded = false;
		screen.release();
		switch (id) {
		case 2:
			screen = new TitleScene(this);
			break;
		case 3:
			screen = new MenuScreen(this);
			break;
		case 4:
			screen = new GameScreen2(this);
			break;
		case 8:
			screen = new IntroScreen(this);
			break;
		}
	}

	protected final void paint(Graphics g) {
		synchronized (lock) {
			// A screen that asked for a switch is still whole until the loop releases it.
			if (loaded) {
				screen.render(g);
			} else {
				g.setColor(0);
				g.fillRect(0, 0, getWidth(), getHeight());
			}
		}
	}

	// Input reaches a screen only once it has loaded and while no switch is waiting.
	protected final void keyPressed(int keyCode) {
		keyState = keyCode;
		synchronized (lock) {
			if (loaded && nextScreen < 0) {
				screen.onKeyPressed(keyCode);
			}
		}
	}

	protected final void keyReleased(int keyCode) {
		keyState = 0;
		synchronized (lock) {
			if (loaded && nextScreen < 0) {
				screen.onKeyReleased(keyCode);
			}
		}
	}

	protected final void pointerPressed(int x, int y) {
		synchronized (lock) {
			if (loaded && nextScreen < 0) {
				screen.onPointerPressed(x, y);
			}
		}
	}

	/** Leaves the game: the MIDlet stops the loop and the music, then ends. */
	public final void exitGame() {
		midlet.destroyApp(true);
		midlet.notifyDestroyed();
	}

	/** The exit screen's back key also ends the game. */
	public final void back() {
		exitGame();
	}
}

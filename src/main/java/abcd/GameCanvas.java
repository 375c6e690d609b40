package abcd;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import tools.GameStrings;
import tools.ScreenSize;
import tools.Util;
import ui.Screen;
import ui.game.GameScreen2;
import ui.game.TitleScene;
import ui.intro.IntroScreen;
import ui.logo.LogoScreen;
import ui.menu.MenuScreen;

/**
 * The main full-screen canvas. Its thread runs one tick every TICK_MS: it paints the current
 * screen, then runs one step of its loader or, once loaded, one tick. Screens are numbered 2
 * story, 3 main menu, 4 game, 8 ending; the logo screen comes first and has no number.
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
	// Lines of the tip shown while screen 4 loads.
	private Vector tipLines = null;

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
			// Painting comes first, so a state a key has just set (such as the in-game menu's
			// "saving" message before the save tick) is on screen before the tick acts on it.
			repaint();
			serviceRepaints();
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
			tipLines = new Vector();
			Util.wrapText(tipLines, GameStrings.tipMessages[Util.random(0, GameStrings.tipMessages.length - 1)],
					ScreenSize.width - 10, 0);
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
				if (screen instanceof GameScreen2) {
					paintLoading(g);
				}
			}
		}
	}

	/**
	 * Screen 4's loading screen, laid out as GameScreen2 draws it between stages: the loading word,
	 * the bar filling with the loader's steps (GameScreen2 is done at step 15) and a tip.
	 */
	private void paintLoading(Graphics g) {
		int h = ScreenSize.height;
		g.drawImage(GameStrings.loadingWordImage, 2, h - 107, Graphics.TOP | Graphics.LEFT);
		for (int pass = 0; pass < 2; pass++) {
			// Pass 0 draws the empty bar (the image's lower 10 rows), pass 1 the filled part.
			g.setClip(0, h - 95, pass == 0 ? ScreenSize.width : ScreenSize.width * screen.loadStep / 15, 10);
			for (int i = 0; i < 5; i++) {
				g.drawImage(GameStrings.loadingImage, i * 68, h - 95 - 10 + pass * 10, Graphics.TOP | Graphics.LEFT);
			}
		}
		g.setClip(0, 0, ScreenSize.width, h);
		g.setColor(0xFFFFFF);
		g.setFont(Util.font);
		for (int i = 0; i < tipLines.size(); i++) {
			g.drawString((String) tipLines.elementAt(i), 5, h - 83 + i * Util.lineHeight, Graphics.TOP | Graphics.LEFT);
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

package abcd;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import tools.ScreenSize;

/**
 * The MIDlet. It first shows the splash (ui.game.GameCanvas), which calls initGame and showGame
 * once its time is up; only then is the game canvas built and shown.
 */
public final class GameMIDlet extends MIDlet {
	private ui.game.GameCanvas splash = null;
	private GameCanvas game = null;

	protected void startApp() {
		// Later calls come after pauseApp; the splash or the game is still current then.
		if (splash != null) {
			return;
		}
		// The splash measures itself; the size arguments are not used. It makes itself current;
		// its thread starts once the display has shown it, since it counts only shown frames.
		splash = new ui.game.GameCanvas(this, 240, 320);
		Display.getDisplay(this).callSerially(new Runnable() {
			public void run() {
				splash.startThread();
			}
		});
	}

	/** Called by the splash thread: sizes the layout from the full-screen canvas and starts the game loop. */
	public void initGame() {
		game = new GameCanvas(this);
		ScreenSize.init(game.getWidth(), game.getHeight());
		GameConfig.init();
		game.start();
	}

	/** Called by the splash thread after initGame. */
	public void showGame() {
		Display.getDisplay(this).setCurrent(game);
	}

	protected void pauseApp() {
	}

	// Stops the game loop and frees the music player; GameCanvas.exitGame calls this before notifyDestroyed.
	protected void destroyApp(boolean unconditional) {
		if (game != null) {
			game.running = false;
		}
		if (GameConfig.music != null) {
			GameConfig.music.stop();
			GameConfig.music.close();
			GameConfig.music = null;
		}
	}
}

package tools;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * One MIDI track. It is loaded and prefetched when built but only starts on play(). Sound is
 * optional: every failure is printed and swallowed, and without a player all calls do nothing.
 */
public final class Music {
	private Player player;

	// loops is the MMAPI loop count: 1 plays once, -1 repeats forever. The second argument is unused.
	public Music(String path, int unused, int loops) {
		try {
			player = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/midi");
			player.realize();
			player.prefetch();
			player.setLoopCount(loops);
		} catch (Throwable e) {
			System.out.println("Music " + path + ": " + e);
			close();
		}
	}

	// Starts the track, or resumes it where stop() left it.
	public final void play() {
		try {
			if (player != null)
				player.start();
		} catch (Throwable e) {
			System.out.println("Music.play: " + e);
		}
	}

	// Pauses; the position is kept for the next play().
	public final void stop() {
		try {
			if (player != null)
				player.stop();
		} catch (Throwable e) {
			System.out.println("Music.stop: " + e);
		}
	}

	// Frees the player; later calls do nothing.
	public final void close() {
		try {
			if (player != null)
				player.close();
		} catch (Throwable e) {
			System.out.println("Music.close: " + e);
		}
		player = null;
	}
}

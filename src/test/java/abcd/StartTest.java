/*
 * Plays the start of the game on the MIDlet that PlayerTest launches once for this class. The
 * first test goes from the logo through the sound prompt to the menu's main list, and the second
 * leaves from that list through the exit screen until the MIDlet ends.
 */
package abcd;

import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import ui.logo.LogoScreen;
import ui.menu.MenuScreen;

/**
 * Name order is needed: b_ begins on the menu list that a_ leaves showing.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest extends PlayerTest {
	@Test
	public void a_splashThenLogoSoundPromptTitleAndMenu() throws Exception {
		// The game canvas takes over only after the splash: the first screen is the logo.
		waitShowing(LogoScreen.class);
		assertTrue(ui.game.GameCanvas.currentTime() > 0);
		final LogoScreen logo = (LogoScreen) screen();
		waitFor("the sound prompt", 20000, new Condition() {
			public boolean holds() {
				return logo.state == -50;
			}
		});
		// At the prompt the left soft key turns sound on, moves the logo to its animated title,
		// state -30, and makes the logo music.
		press(-6);
		assertTrue("left soft key turns sound on", GameConfig.soundOn);
		assertEquals("the animated title follows", -30, logo.state);
		assertNotNull("the logo music was made", GameConfig.music);
		waitShowing(MenuScreen.class);
		waitFor("the main list", 10000, new Condition() {
			public boolean holds() throws Exception {
				return ((Integer) field(screen(), "state")).intValue() == 6;
			}
		});
		assertNotNull("the menu music plays", GameConfig.music);
	}

	@Test
	public void b_exitScreenLeftSoftKeyEndsTheMidlet() throws Exception {
		MenuScreen menu = (MenuScreen) screen();
		GameCanvas canvas = game();
		// With the cursor on item 0, up wraps to item 6; select opens the exit screen, state 4,
		// where the left soft key quits.
		press(-1);
		assertEquals("up from the first item wraps to the last", 6, ((Integer) field(menu, "selected")).intValue());
		Thread.sleep(400);
		press(-5);
		assertEquals("the exit screen", 4, ((Integer) field(menu, "state")).intValue());
		press(-6);
		assertFalse("the game loop stops", canvas.running);
		assertNotSame(canvas, display() == null ? null : display().getCurrent());
	}
}

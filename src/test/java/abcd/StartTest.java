package abcd;

import static org.junit.Assert.*;

import org.junit.Test;

import ui.menu.MenuScreen;

public class StartTest extends PlayerTest {
	@Test
	public void startsThroughTheSplashToTheMainMenu() throws Exception {
		MenuScreen menu = toMenu();
		assertFalse(GameConfig.soundOn);
		assertNotNull(menu);
	}
}

package abcd;

import tools.Music;
import tools.ScreenSize;

/**
 * Game-wide settings and the values screens hand to each other. Everything is static; init fills
 * the values that depend on the screen size once ScreenSize is known.
 */
public final class GameConfig {
	// Current map, 0 to 25; map and scene files and the save header use it.
	public static int stage = 0;
	// Index into the current map's entry points.
	public static int entry = 0;
	// Map the hero came from; the stage music changes only when its group differs from stage's.
	public static int prevZone = 0;
	// Top of the HUD bar, set once the HUD image is loaded.
	public static int hudY = 0;

	// The one background music player; null when none is loaded.
	public static Music music = null;
	public static boolean soundOn = false;
	// True on a device without sound: no sound prompt, no music and no sound toggle.
	public static boolean skipSoundPrompt = false;

	// Chosen save slot, 0 or 1.
	public static int slot = 0;
	// A saved game is being loaded into screen 4 (set by both load paths, so the menu also drops its
	// music); cleared once the hero stands at the saved spot.
	public static boolean restoring = false;
	// Set by whatever sends the player back to the main menu.
	public static boolean returnToMenu = false;
	// The tutorial has just ended, so the new game starts in stage 25.
	public static boolean startInLastZone = false;
	// 1 once a new game is chosen in the main menu.
	public static int startMode = 0;
	// False skips the story and ending animations.
	public static boolean playIntro = true;

	// 240 px layout of the main menu art.
	public static boolean wide = false;
	// Screen-size class: 0 240x320, 1 176x208, 2 176x220 and taller, 3 208x208.
	public static int sizeClass = 0;
	// Height in px of the map view.
	public static int viewHeight = 0;

	/**
	 * UI colours. 6 is the background of the shop, item and equipment screens; 7, 8 and 9 are the
	 * outer border, inner border and fill of their panels; 16 and 17 blink on an equipped slot
	 * (16 shows one tick in 8) and 18 is the outer frame around a 16 frame.
	 */
	public static int[] colors = {
			0x000000, 0xFFFFFF, 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00,
			0x1C1410, 0x90635C, 0x261A18, 0x0E0D0B,
			0xC8A070, 0x603C30, 0x808080, 0x404040, 0xFFCC00, 0x00C0FF,
			0xFFFFFF, 0xFFCC00, 0x603C30 };

	/** Screen-dependent values; ScreenSize must already hold the full-screen size. */
	public static final void init() {
		wide = ScreenSize.width == 240;
		if (ScreenSize.width >= 240) {
			sizeClass = 0;
		} else if (ScreenSize.width >= 208) {
			sizeClass = 3;
		} else if (ScreenSize.height > 208) {
			sizeClass = 2;
		} else {
			sizeClass = 1;
		}
		// The map view spans the whole screen; the HUD is drawn over its bottom.
		viewHeight = ScreenSize.height;
	}
}

package tools;

import javax.microedition.lcdui.Canvas;

/**
 * Folds keypad digits onto the navigation codes: 2/8/4/6 become up/down/left/right (-1..-4) and 5
 * becomes fire (-5). Every other code, the soft keys -6/-7 and the digits 1, 3, 7, 9 included,
 * comes back unchanged, so mapping an already mapped code is harmless.
 */
public final class InputMapper {
	public static final int mapKey(int keyCode) {
		switch (keyCode) {
		case Canvas.KEY_NUM2:
			return -1;
		case Canvas.KEY_NUM8:
			return -2;
		case Canvas.KEY_NUM4:
			return -3;
		case Canvas.KEY_NUM6:
			return -4;
		case Canvas.KEY_NUM5:
			return -5;
		default:
			return keyCode;
		}
	}
}

/*
 * A Screen that only stores the canvas: drawing, ticks, input and release do nothing, and
 * initScene returns false where IntroScreen returns true.
 */
package ui.intro;

import javax.microedition.lcdui.Graphics;

import abcd.GameCanvas;
import ui.Screen;

public final class IntroPlaceholder extends Screen {
	public IntroPlaceholder(GameCanvas game) {
		canvas = game;
	}

	public final void render(Graphics g) {
		
	}

	public final void tick() {
		
	}

	public final void onKeyPressed(int keyCode) {
		
	}

	public final void onKeyReleased(int keyCode) {
		
	}

	public final void release() {

	}

	public final boolean initScene() {
		return false;
	}

	public final void onPointerPressed(int x, int y) {
		
	}
}

package elements;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import tools.ImageDrawer;

/**
 * The player's sprite. Unlike other actors its x and y are view px, and it is drawn top-left at
 * (x, y). The sheet has five frames per facing row (0 up, 1 down, 2 left, 3 right): stand, walk 1-3
 * and hit.
 */
public class Hero extends Actor {
	// Walk cycle per facing: frames 1, 2, 3, 2 of the facing's row.
	public static int[][] walkSequences = {{1, 2, 3, 2}, {6, 7, 8, 7}, {11, 12, 13, 12}, {16, 17, 18, 17}};

	public Hero(Image img, int w, int h) {
		super(img, w, h);
		// px per walk step; a shove is speed + 2 and a recoil 2 * speed.
		speed = 6;
		visible = true;
	}

	public final int currentFrame() {
		return frame;
	}

	// Only a walk sequence advances; a hero without one keeps its frame.
	public final void animate() {
		if (sequence != null)
			super.animate();
	}

	public final void paint(Graphics g) {
		if (image != null)
			ImageDrawer.drawFrame(g, image, frame, width, height, x, y);
	}
}

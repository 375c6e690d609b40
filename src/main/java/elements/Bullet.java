package elements;

import javax.microedition.lcdui.Graphics;

/**
 * A debris particle thrown off by a hit, in screen px. kind is a compass direction counted
 * clockwise from up (1 N, 2 NE, 3 E, 4 SE, 5 S, 6 SW, 7 W, 8 NW) and n its speed in px per
 * update; the bursts use n 5 down to 1, so the first pieces fly farthest.
 */
public class Bullet extends ChainNode {
	private static final int[] DIR_X = {0, 0, 1, 1, 1, 0, -1, -1, -1};
	private static final int[] DIR_Y = {0, -1, -1, 0, 1, 1, 1, 0, -1};
	// Updates left; 0 means finished, and GameScreen2 then drops the particle.
	public int life = 6;
	private int x;
	private int y;
	private int vx;
	private int vy;
	private int size;
	private int phase = 0;

	public Bullet(int x, int y, int kind, int n) {
		this.x = x;
		this.y = y;
		vx = DIR_X[kind] * n;
		vy = DIR_Y[kind] * n;
		size = n > 2 ? 3 : 2;
	}

	/**
	 * Moves one step, falls 1 px more each update and counts life down. The frame counter picks the
	 * flicker colour.
	 */
	public final void update(int frameCounter) {
		x += vx;
		y += vy;
		vy++;
		phase = frameCounter & 1;
		life--;
	}

	public final void paint(Graphics g) {
		g.setColor(phase == 0 ? 0xFFFFFF : 0xFFAA33);
		g.fillRect(x, y, size, size);
	}
}

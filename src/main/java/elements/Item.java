package elements;

import javax.microedition.lcdui.Graphics;

/**
 * One particle of the HUD effects, in screen px. state is 1 while the particle lives and is drawn,
 * and 0 once it has finished.
 */
public class Item {
	public int state = 1;
	private int x;
	private int y;
	private int startX;
	private int size;
	private int age = 0;
	private int ttl;
	// Heal particle: rise per update and sideways drift (negative drifts left) over the whole life.
	private int rise;
	private int sway;
	private int span;
	// Level-up spark: speed in px per step, shape 1 to 3, and the highest point it may reach.
	private int speed;
	private int shape;
	private int topY;

	/**
	 * Heal particle rising from (x, y). It floats up at range / span px per update and drifts up to
	 * sway px to the left (variant 0) or right (variant 1). It lives life * span / 5 updates, so life
	 * 5 (given to the last particle of a burst) lives longest.
	 */
	public Item(int life, int size, int x, int y, int sway, int range, int span, int variant) {
		this.x = x;
		this.y = y;
		startX = x;
		this.size = size;
		this.span = span;
		this.sway = variant == 0 ? -sway : sway;
		rise = range / span;
		ttl = life * span / 5;
	}

	/**
	 * Level-up spark below the hero. It rises speed px on the first step and one less on each
	 * following step, lives life steps, and never climbs more than limit px. size is its width
	 * and frame (1 to 3) its shape: a dot, a cross, or a cross with a bright centre.
	 */
	public Item(int life, int speed, int x, int y, int size, int limit, int frame) {
		this.x = x;
		this.y = y;
		this.speed = speed;
		this.size = size;
		shape = frame;
		topY = y - limit;
		ttl = life;
	}

	public final void update() {
		if (state == 0)
			return;
		age++;
		y -= rise;
		x = startX + sway * age / span;
		if (age >= ttl)
			state = 0;
	}

	public final void drawColored(Graphics g, int rgb) {
		g.setColor(rgb);
		g.fillArc(x, y, size, size, 0, 360);
	}

	public final void step() {
		if (state == 0)
			return;
		y = Math.max(topY, y - speed);
		if (speed > 1)
			speed--;
		if (++age >= ttl)
			state = 0;
	}

	public final void draw(Graphics g) {
		g.setColor(0xFFEE00);
		if (shape == 1) {
			g.fillRect(x - 1, y - 1, 2, 2);
			return;
		}
		g.drawLine(x - size / 2, y, x + size / 2, y);
		g.drawLine(x, y - size / 2, x, y + size / 2);
		if (shape == 3) {
			g.setColor(0xFFFFFF);
			g.fillRect(x - 1, y - 1, 3, 3);
		}
	}
}

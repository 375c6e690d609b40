package elements;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import tools.ImageDrawer;
import tools.Util;

/**
 * A scene actor, a hero shot, or a turret or boss bullet. Positions are world px (see TileMap): y
 * is the top of the actor's base tile, and the frame is drawn with its bottom at y + 24. Sheets are
 * read row by row in width x height frames; walking actors have one row of four frames per facing
 * (0 up, 1 down, 2 left, 3 right: walk 0-2, hurt 3).
 *
 * The collision box offset is measured as collide(tiles, 24, 24, 0, 24, 0) sees it: x from the
 * actor's x, y from the top of the tile row above (the map's border row), so a box in the base
 * tile has a y offset of 24 or more.
 */
public class Actor extends ChainNode {
	// Hero-shot sheet: four 28x25 frames indexed by heading (0 left, 1 right, 2 down, 3 up).
	public static Image projectileImage = Util.loadImage("/game/shot.png");
	private static final int[][] WALK = {{0, 1, 2, 1}, {4, 5, 6, 5}, {8, 9, 10, 9}, {12, 13, 14, 13}};

	public int x;
	public int y;
	public int width;
	public int height;
	public int frame = 0;
	public boolean visible = false;
	public int kind = 0;
	// Story flag number as text: flag value 5 disables the actor, 7 pins it to frame 1.
	public String flagKey = "0";
	public UnitTemplate stats = null;
	// 0 up, 1 down, 2 left, 3 right; the boss also uses 4 to 7 for diagonals.
	public int facing = 1;
	// Last step in px; a hit sends the actor back against it.
	public int dx = 0;
	public int dy = 0;
	// Shots only: 3 up, 2 down, 0 left, 1 right.
	public int heading = 0;
	public boolean projectile = false;
	public boolean dead = false;
	public int respawnTimer = 0;
	public int status = -1;
	public boolean hit = false;
	public boolean touching = false;
	public boolean locked = false;
	public boolean topmost = false;
	public boolean raised = false;
	// Quest marker: paint adds a "!" above the head.
	public boolean marked = false;
	public int talkStep = 0;
	public boolean tracking = false;
	public int age = 0;
	// Homing target of a bullet; for other actors the spot they were placed at, which the boss's
	// random headings steer back to.
	public int targetX = 0;
	public int targetY = 0;
	// Walk step in px for chase; wander uses at most 2.
	public int speed = 3;
	protected Image image;
	private int boxX = 0;
	private int boxY = 24;
	private int boxW;
	private int boxH = 24;
	protected int[] sequence = null;
	private int seqIndex = 0;
	private int stepCount = 0;
	// Wandering: current choice (0-3 a facing, 4 rest), updates left for it, and the start spot.
	private int wanderDir = 4;
	private int wanderSteps = 0;
	private boolean homeSet = false;
	private int homeX;
	private int homeY;

	/**
	 * img may be null for an actor that is never drawn (a blocker or a trigger). The default box
	 * covers the base tile.
	 */
	public Actor(Image img, int w, int h) {
		image = img;
		width = w;
		height = h;
		boxW = w;
	}

	// Also makes the spot the target; bullets get their own target after being placed.
	public final void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
		targetX = x;
		targetY = y;
	}

	public final void setCollisionBox(int bx, int by, int bw, int bh) {
		boxX = bx;
		boxY = by;
		boxW = bw;
		boxH = bh;
	}

	// null stops sequence play and leaves the frame as it is.
	public final void setSequence(int[] seq) {
		sequence = seq;
		seqIndex = 0;
		if (seq != null)
			frame = seq[0];
	}

	public final void setFrame(int f) {
		frame = f;
	}

	private int frameCount() {
		return (image.getWidth() / width) * (image.getHeight() / height);
	}

	// Next frame of the sequence; without one the whole sheet is cycled.
	public void animate() {
		if (sequence != null) {
			seqIndex = (seqIndex + 1) % sequence.length;
			frame = sequence[seqIndex];
		} else if (image != null) {
			frame = (frame + 1) % frameCount();
		}
	}

	// Shot step: moves by (dx, dy) and shows the frame of its heading.
	public final void update() {
		x += dx;
		y += dy;
		frame = heading;
	}

	// Moves without any test.
	public final void move(int dx, int dy) {
		x += dx;
		y += dy;
	}

	/**
	 * Moves unless the box then stands on a code that stops this actor; a blocked step is undone
	 * and false returned.
	 */
	public final boolean push(TileMap map, int dx, int dy) {
		move(dx, dy);
		if (blocks(collide(map.tiles, TileMap.tileSize, TileMap.tileSize, 0, TileMap.tileSize, 0))) {
			move(-dx, -dy);
			return false;
		}
		return true;
	}

	/**
	 * The collision code under the box, shifted by (offX, offY) into tiles px; z is unused. Of the
	 * codes covered, one that stops this actor wins over one that does not, then the higher code
	 * wins, so a trigger beats a wall and a layer switch beats a free cell. Outside tiles counts as
	 * wall. Shots and bullets treat any nonzero result as a wall.
	 */
	public final int collide(int[][] tiles, int tw, int th, int z, int offX, int offY) {
		int left = x + boxX + offX;
		int top = y + boxY + offY;
		if (left < 0 || top < 0)
			return 1;
		int best = 0;
		for (int r = top / th; r <= (top + boxH - 1) / th; r++) {
			for (int c = left / tw; c <= (left + boxW - 1) / tw; c++) {
				int code = r < tiles.length && c < tiles[r].length ? tiles[r][c] : 1;
				if (rank(code) > rank(best))
					best = code;
			}
		}
		return best;
	}

	private int rank(int code) {
		return blocks(code) ? code + 256 : code;
	}

	// Walls, codes 6 and up (triggers and actor keys too) and the floor of the other layer stop it.
	private boolean blocks(int code) {
		return code == 1 || code >= 6 || code == 2 && !raised || code == 3 && raised;
	}

	private static boolean overlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
	}

	/**
	 * Box contact with other (the hero) whose box is shifted by (ox, oy), i.e. map.originX() and
	 * originY(): both boxes are then compared in the px space collide uses.
	 */
	public final boolean touches(Actor other, int ox, int oy) {
		return overlap(x + boxX + TileMap.tileSize, y + boxY, boxW, boxH, other.x + other.boxX + ox, other.y + other.boxY + oy, other.boxW, other.boxH);
	}

	// Box overlap of two world-px actors; a missing or hidden target is never hit.
	public final boolean hits(Actor other) {
		return other != null && other.visible && overlap(x + boxX, y + boxY, boxW, boxH, other.x + other.boxX, other.y + other.boxY, other.boxW, other.boxH);
	}

	/**
	 * One step toward the hero's feet (hero view px plus the scroll), along the axis with the
	 * larger distance, or the other axis if that one is blocked.
	 */
	public final void chase(TileMap map, Hero hero) {
		int distX = hero.x + TileMap.pixelX + TileMap.scrollX * TileMap.tileSize + hero.width / 2 - (x + width / 2);
		int distY = hero.y + TileMap.pixelY + TileMap.scrollY * TileMap.tileSize + hero.height - (y + TileMap.tileSize);
		if (Math.abs(distX) >= Math.abs(distY)) {
			if (!walk(map, distX, 0))
				walk(map, 0, distY);
		} else if (!walk(map, 0, distY)) {
			walk(map, distX, 0);
		}
	}

	/**
	 * Random walk around the start spot: a facing or a rest is kept for 8 to 24 updates, steps are
	 * 2 px, and a blocked step or one leading more than 48 px from the start ends the choice.
	 */
	public final void wander(TileMap map) {
		if (!homeSet) {
			homeX = x;
			homeY = y;
			homeSet = true;
		}
		if (wanderSteps <= 0) {
			wanderDir = Util.random(5);
			wanderSteps = Util.random(8, 24);
			if (wanderDir == 4) {
				setSequence(null);
				frame = facing * 4;
			}
		}
		wanderSteps--;
		if (wanderDir == 4)
			return;
		int sx = wanderDir == 2 ? -2 : wanderDir == 3 ? 2 : 0;
		int sy = wanderDir == 0 ? -2 : wanderDir == 1 ? 2 : 0;
		if (Math.abs(x + sx - homeX) > 48 || Math.abs(y + sy - homeY) > 48 || !walk(map, sx, sy))
			wanderSteps = 0;
	}

	/**
	 * Steps up to speed px along the distance (sx, sy), one of which is 0. A step that is made
	 * sets facing, dx and dy and the walk cycle, which advances every other step.
	 */
	private boolean walk(TileMap map, int sx, int sy) {
		int stepX = Math.max(-speed, Math.min(speed, sx));
		int stepY = Math.max(-speed, Math.min(speed, sy));
		if (stepX == 0 && stepY == 0 || !push(map, stepX, stepY))
			return false;
		int f = stepX < 0 ? 2 : stepX > 0 ? 3 : stepY < 0 ? 0 : 1;
		if (f != facing || sequence == null) {
			facing = f;
			setSequence(WALK[f]);
		}
		dx = stepX;
		dy = stepY;
		if (++stepCount % 2 == 0)
			animate();
		return true;
	}

	/**
	 * Draws the frame with its bottom at y + 24 (frames past the sheet wrap, so a one-frame image
	 * works for any facing). A dead actor blinks for its first 7 passes and is then not drawn.
	 */
	public void paint(Graphics g) {
		if (image == null || dead && (respawnTimer > 7 || respawnTimer % 2 == 1))
			return;
		ImageDrawer.drawFrame(g, image, frame % frameCount(), width, height, x, y + TileMap.tileSize - height);
		if (marked) {
			g.setFont(Util.font);
			g.setColor(0xFFFF00);
			g.drawString("!", x + width / 2, y + TileMap.tileSize - height, Graphics.BOTTOM | Graphics.HCENTER);
		}
	}

	public final void release() {
		image = null;
		sequence = null;
	}
}

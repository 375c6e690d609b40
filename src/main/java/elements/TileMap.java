package elements;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import abcd.GameConfig;
import tools.ImageDrawer;
import tools.ScreenSize;
import tools.Util;

/**
 * The scrolling stage map. The ground layer is kept in a ring buffer image owned by GameScreen:
 * buffer cell (bc, br) holds the map cell that lies (bc - bufferCol) mod bufferCols columns and
 * (br - bufferRow) mod bufferRows rows after the buffer's first cell, which is one cell left of and
 * above the view. Scrolling therefore only draws the row or column that comes into view and moves
 * the seam. The overlay layer is drawn straight to the screen above the actors.
 *
 * Coordinates: world px put real map cell (c, r) at (c * 24, r * 24); the left edge of the view is
 * at world x = scrollX * 24 + pixelX. tiles adds a one-cell border, so world px (wx, wy) lie in
 * tiles[wy / 24 + 1][wx / 24 + 1].
 */
public class TileMap {
	public static int tileSize = 24;
	// First real map cell at the view's left and top edge, and the offset inside that cell (0 to 23).
	public static int scrollX = 0;
	public static int scrollY = 0;
	public static int pixelX = 0;
	public static int pixelY = 0;
	// Collision codes [row][col] with a border of code 1 on every side.
	public int[][] tiles = null;
	public int tileWidth = 24;
	public int tileHeight = 24;
	// Ring size in cells and the position of its seam.
	public int bufferCols;
	public int bufferRows;
	public int bufferCol = 0;
	public int bufferRow = 0;
	// Real map size in cells, without the border.
	private int cols;
	private int rows;
	// Tile indexes per real cell, row-major; 0xFF means none.
	private byte[] ground = null;
	private byte[] overlay = null;
	private Image tileset = null;

	public TileMap(int bufferCols, int bufferRows) {
		this.bufferCols = bufferCols;
		this.bufferRows = bufferRows;
	}

	/**
	 * File layout (big-endian DataInputStream):
	 * short cols, short rows   real map size in cells, without the border;
	 * UTF tileset              image path of a 24x24 tile sheet, tiles numbered row-major from 0;
	 * rows*cols ubyte          ground tile per cell, row-major (0xFF: nothing, the cell stays black);
	 * rows*cols ubyte          overlay tile per cell (0xFF: none), drawn by paintOverlay;
	 * rows*cols ubyte          collision code per cell (0 free, 1 wall, 2/3 layer floors, 4/5 layer
	 *                          switch, 11-50 trigger, 51-199 actor key).
	 * Everything is replaced, so reloadMap can call this again on the same map.
	 */
	public final void load(String path) throws Exception {
		DataInputStream in = new DataInputStream(ui.game.GameCanvas.openResource(getClass(), path));
		cols = in.readShort();
		rows = in.readShort();
		tileset = Util.loadImage(in.readUTF());
		ground = new byte[rows * cols];
		overlay = new byte[rows * cols];
		in.readFully(ground);
		in.readFully(overlay);
		tiles = new int[rows + 2][cols + 2];
		for (int r = 0; r < rows + 2; r++) {
			for (int c = 0; c < cols + 2; c++) {
				if (r == 0 || c == 0 || r == rows + 1 || c == cols + 1)
					tiles[r][c] = 1;
				else
					tiles[r][c] = in.readUnsignedByte();
			}
		}
		in.close();
		bufferCol = 0;
		bufferRow = 0;
	}

	// Maps that fit the view are centred by GameScreen and never scroll on that axis.
	private boolean fitsWidth() {
		return cols * tileSize <= ScreenSize.width;
	}

	private boolean fitsHeight() {
		return rows * tileSize <= GameConfig.viewHeight + tileSize;
	}

	/**
	 * Puts the real cell (col, row) where the hero's feet stand on the scroll centre lines (hero x
	 * at centerX - 6, hero top at centerY - 24, feet one row below the top), clamped to the map.
	 */
	public final void setStart(int col, int row) {
		int offX = 0;
		int offY = 0;
		if (!fitsWidth())
			offX = Math.max(0, Math.min(col * tileSize - (ScreenSize.centerX - 6), cols * tileSize - ScreenSize.width));
		if (!fitsHeight())
			offY = Math.max(0, Math.min((row - 1) * tileSize - (ScreenSize.centerY - tileSize), rows * tileSize - GameConfig.viewHeight));
		scrollX = offX / tileSize;
		pixelX = offX % tileSize;
		scrollY = offY / tileSize;
		pixelY = offY % tileSize;
	}

	// Border-inclusive map px of the view's top-left corner; hero view px plus these index tiles.
	public final int originX() {
		return scrollX * tileSize + pixelX + tileSize;
	}

	public final int originY() {
		return scrollY * tileSize + pixelY + tileSize;
	}

	/**
	 * Draws every buffer cell for the current scroll and seam.
	 */
	public final void render(Graphics bufG) {
		for (int bc = 0; bc < bufferCols; bc++)
			drawColumn(bufG, bc);
	}

	/**
	 * Moves the view by (dx, dy) px. A step that would pass a map edge, or any step on an axis
	 * whose map fits the view, is refused with false and changes nothing, so the caller can undo a
	 * granted step with the opposite call. code (the collision result) needs no handling here.
	 */
	public final boolean scroll(int dx, int dy, int code, Graphics bufG) {
		if (dx != 0) {
			int off = scrollX * tileSize + pixelX + dx;
			if (fitsWidth() || off < 0 || off > cols * tileSize - ScreenSize.width)
				return false;
			int target = off / tileSize;
			pixelX = off % tileSize;
			// Each cell column scrolled in takes the place of the one that left, on the far side.
			while (scrollX < target) {
				scrollX++;
				bufferCol = (bufferCol + 1) % bufferCols;
				drawColumn(bufG, (bufferCol + bufferCols - 1) % bufferCols);
			}
			while (scrollX > target) {
				scrollX--;
				bufferCol = (bufferCol + bufferCols - 1) % bufferCols;
				drawColumn(bufG, bufferCol);
			}
		}
		if (dy != 0) {
			int off = scrollY * tileSize + pixelY + dy;
			if (fitsHeight() || off < 0 || off > rows * tileSize - GameConfig.viewHeight)
				return false;
			int target = off / tileSize;
			pixelY = off % tileSize;
			while (scrollY < target) {
				scrollY++;
				bufferRow = (bufferRow + 1) % bufferRows;
				drawRow(bufG, (bufferRow + bufferRows - 1) % bufferRows);
			}
			while (scrollY > target) {
				scrollY--;
				bufferRow = (bufferRow + bufferRows - 1) % bufferRows;
				drawRow(bufG, bufferRow);
			}
		}
		return true;
	}

	private void drawColumn(Graphics g, int bc) {
		for (int br = 0; br < bufferRows; br++)
			drawCell(g, bc, br);
	}

	private void drawRow(Graphics g, int br) {
		for (int bc = 0; bc < bufferCols; bc++)
			drawCell(g, bc, br);
	}

	// Buffer cell (bc, br) shows real cell (scrollX + logical col - 1, scrollY + logical row - 1).
	private void drawCell(Graphics g, int bc, int br) {
		int c = scrollX + (bc - bufferCol + bufferCols) % bufferCols - 1;
		int r = scrollY + (br - bufferRow + bufferRows) % bufferRows - 1;
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		g.setClip(bc * tileSize, br * tileSize, tileSize, tileSize);
		g.setColor(0);
		g.fillRect(bc * tileSize, br * tileSize, tileSize, tileSize);
		if (c >= 0 && r >= 0 && c < cols && r < rows && tileset != null) {
			int t = ground[r * cols + c] & 0xFF;
			if (t != 0xFF)
				ImageDrawer.drawFrame(g, tileset, t, tileSize, tileSize, bc * tileSize, br * tileSize);
		}
		g.setClip(cx, cy, cw, ch);
	}

	/**
	 * Draws the overlay tiles of the cells in view straight to the screen; the graphics are
	 * translated only by GameScreen's map offset.
	 */
	public final void paintOverlay(Graphics g) {
		if (tileset == null)
			return;
		int lastCol = Math.min(cols - 1, scrollX + (pixelX + ScreenSize.width) / tileSize);
		int lastRow = Math.min(rows - 1, scrollY + (pixelY + ScreenSize.height) / tileSize);
		for (int r = scrollY; r <= lastRow; r++) {
			for (int c = scrollX; c <= lastCol; c++) {
				int t = overlay[r * cols + c] & 0xFF;
				if (t != 0xFF)
					ImageDrawer.drawFrame(g, tileset, t, tileSize, tileSize, (c - scrollX) * tileSize - pixelX, (r - scrollY) * tileSize - pixelY);
			}
		}
	}

	public final void release() {
		tileset = null;
		ground = null;
		overlay = null;
		tiles = null;
	}
}

package elements;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import tools.ImageDrawer;
import tools.ScreenSize;

/**
 * A framed backdrop built from a tile map, centred on the screen: 13 rows of 11 tiles of 16 px put
 * its top-left corner at (centerX - 88, centerY - 104). Tile numbers start at 1 and run row by row
 * through the sheet (1, 3, 7, 9 corners, 2, 4, 6, 8 edges, 5 fill in a 3-wide sheet); 0 is empty.
 */
public final class TileGrid {
	private Image tiles;
	private int tileW;
	private int tileH;
	// null until setMap; a grid without a map draws nothing.
	private int[][] map = null;
	private int pixelWidth;

	public TileGrid(Image tiles, int tileW, int tileH) {
		this.tiles = tiles;
		this.tileW = tileW;
		this.tileH = tileH;
	}

	// pixelWidth is the width of one map row in pixels.
	public final void setMap(int[][] map, int pixelWidth) {
		this.map = map;
		this.pixelWidth = pixelWidth;
	}

	public final void draw(Graphics g) {
		if (map == null) {
			return;
		}
		int ox = ScreenSize.centerX - (pixelWidth >> 1);
		int oy = ScreenSize.centerY - (map.length * tileH >> 1);
		int cols = tiles.getWidth() / tileW;
		for (int row = 0; row < map.length; row++) {
			for (int col = 0; col < map[row].length; col++) {
				int k = map[row][col] - 1;
				if (k >= 0) {
					ImageDrawer.drawRegion(g, tiles, k % cols, k / cols, tileW, tileH, ox + col * tileW, oy + row * tileH);
				}
			}
		}
	}

	public final void release() {
		tiles = null;
		map = null;
	}
}

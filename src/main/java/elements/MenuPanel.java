package elements;

import javax.microedition.lcdui.Graphics;

import abcd.GameConfig;
import tools.GameStrings;
import tools.ScreenSize;
import tools.Util;
import ui.game.GameScreen2;

/**
 * The map view: a mini-map of the current stage's collision grid, centred on the screen, with the
 * hero's cell blinking. Walls are dark, walkable cells light and trigger cells (doors) orange.
 */
public class MenuPanel {
	public boolean visible = false;
	private GameScreen2 game;
	private int[][] tiles = null;
	// Hero cell in real map cells (without the border).
	private int heroCol;
	private int heroRow;
	private int blink = 0;

	public MenuPanel(GameScreen2 game) {
		this.game = game;
	}

	/**
	 * col is the border-inclusive column of the hero's left edge and row the border-inclusive row
	 * of its top, which is the real row of its feet.
	 */
	public final void open(int col, int row) {
		tiles = game.stageScene.map.tiles;
		heroCol = col - 1;
		heroRow = row;
		visible = true;
	}

	public final void paint(Graphics g) {
		if (!visible || tiles == null)
			return;
		int rows = tiles.length - 2;
		int cols = tiles[0].length - 2;
		int titleH = Util.lineHeight + 4;
		// Cells are at most 6 px and shrink to fit the screen with a 10 px margin.
		int cell = Math.max(1, Math.min(6, Math.min((ScreenSize.width - 20) / cols, (GameConfig.viewHeight - 20 - titleH) / rows)));
		int w = cols * cell;
		int h = rows * cell;
		int left = (ScreenSize.width - w) >> 1;
		int top = (GameConfig.viewHeight - h + titleH) >> 1;
		g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
		g.setColor(0);
		g.fillRect(left - 4, top - titleH - 4, w + 8, h + titleH + 8);
		g.setColor(0xFFFFFF);
		g.drawRect(left - 4, top - titleH - 4, w + 7, h + titleH + 7);
		g.setFont(Util.font);
		g.drawString(GameStrings.mapNames[GameConfig.stage], ScreenSize.centerX, top - titleH, Graphics.TOP | Graphics.HCENTER);
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				int code = tiles[r + 1][c + 1];
				if (code >= 11 && code <= 50)
					g.setColor(0xFF9900);
				else if (code == 1 || code >= 6)
					g.setColor(0x303030);
				else
					g.setColor(0x90A070);
				g.fillRect(left + c * cell, top + r * cell, cell, cell);
			}
		}
		if (++blink % 6 < 4) {
			g.setColor(0xFF0000);
			g.fillRect(left + heroCol * cell - 1, top + heroRow * cell - 1, cell + 2, cell + 2);
		}
	}

	public final void close() {
		visible = false;
		tiles = null;
		game = null;
	}
}

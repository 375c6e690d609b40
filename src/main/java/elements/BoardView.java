package elements;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import tools.GameStrings;
import tools.ImageDrawer;
import tools.ScreenSize;
import tools.Util;

/**
 * The help pages of the in-game menu and the main menu. Topics 0-2 page through wrapped help text;
 * topic 3 has two fixed pages that explain the HUD with its own images: page 0 the bar at the
 * bottom of the screen, page 1 the four-number panel of the equipment screen. Numbered markers
 * from the digit strip tie each part to its GameStrings.statusLabels entry. The callers clear the
 * screen before and draw the soft keys after.
 */
public final class BoardView {
	private static final int TEXT = 14858596;
	// Blinks the topic arrows.
	private int tick = 0;

	public final void update() {
		tick = tick >= 100000 ? 0 : tick + 1;
	}

	// Restarts the arrow blink when the help pages are opened afresh.
	public final void release() {
		tick = 0;
	}

	/**
	 * (x, y) is the top-left corner of the text area, rowsPerPage lines of Util.lineHeight tall and
	 * width wide; lines holds the wrapped text of topics 0-2. The images are, in order, the soft
	 * keys (drawn by the caller), /ui/1.png, /ui/333.png, /ui/head_2.png, /ui/444.png, /ui/20.png,
	 * /ui/21.png and the 6x7 digit strip /ui/55.png.
	 */
	public final void draw(Graphics g, int topic, Vector lines, int x, int y, int width, int rowsPerPage, int pageIndex,
			Image softKeys, Image hudBar, Image barCells, Image head, Image barStrip, Image separator, Image statPanel, Image digits) {
		g.setFont(Util.font);
		g.setColor(1986327);
		g.fillRect(0, 5, ScreenSize.width, Util.headerHeight);
		g.setColor(TEXT);
		g.drawString(GameStrings.helpTitles[topic], ScreenSize.centerX, 7, Graphics.TOP | Graphics.HCENTER);
		// Left and right switch the topic; the arrows say so.
		if (tick % 5 != 0) {
			Util.drawArrow(g, 10, 7 + (Util.lineHeight >> 1), 0);
			Util.drawArrow(g, ScreenSize.width - 10, 7 + (Util.lineHeight >> 1), 1);
		}
		int pages;
		if (topic == 3) {
			pages = 2;
			if (pageIndex == 0) {
				drawBarPage(g, y, hudBar, barCells, head, barStrip, digits);
			} else {
				drawPanelPage(g, y, separator, statPanel, digits);
			}
		} else {
			pages = Util.countPages(lines.size(), rowsPerPage);
			g.setClip(x, y, width, rowsPerPage * Util.lineHeight);
			int first = pageIndex * rowsPerPage;
			for (int i = first; i < lines.size() && i < first + rowsPerPage; i++) {
				g.drawString((String) lines.elementAt(i), x, y + (i - first) * Util.lineHeight, Graphics.TOP | Graphics.LEFT);
			}
			g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
		}
		if (pages > 1) {
			g.setColor(TEXT);
			g.drawString((pageIndex + 1) + "/" + pages, ScreenSize.centerX, ScreenSize.height - 2, Graphics.BOTTOM | Graphics.HCENTER);
		}
	}

	/**
	 * The HUD bar as Hud draws it at hudY, here at top, with sample fills: hp 3/4, mp 1/2, monster
	 * hp 2/3 and the exp bar 3/5. Markers 1-6 stand for labels 0-4 and 9.
	 */
	private void drawBarPage(Graphics g, int top, Image hudBar, Image barCells, Image head, Image barStrip, Image digits) {
		// Hud.initLayout's table: bar offset from the centre, its offset below the image top and
		// the cell count less one.
		int offset = 0;
		int down = 0;
		int cells = 20;
		if (ScreenSize.width == 176) {
			offset = 32;
			down = 23;
			cells = 11;
		} else if (ScreenSize.width == 208) {
			offset = 42;
			down = 23;
			cells = 16;
		} else if (ScreenSize.width == 240) {
			offset = 52;
			down = 30;
			cells = 20;
		}
		top += 8;
		g.drawImage(hudBar, 0, top, Graphics.TOP | Graphics.LEFT);
		int bx = ScreenSize.centerX - offset + 20;
		int by = top + down;
		int full = cells << 2;
		ImageDrawer.drawFrame(g, head, 0, 20, 13, bx - 20, by);
		ImageDrawer.drawFrame(g, head, 1, 20, 13, bx - 20, by + 18);
		Util.drawRepeated(g, barCells, 0, bx, by, 4, 13, cells + 1);
		Util.drawRepeated(g, barCells, 1, bx, by + 18, 4, 13, cells + 1);
		drawFill(g, barStrip, bx + 2, by + 2, 0, full * 3 / 4);
		drawFill(g, barStrip, bx + 2, by + 7, 1, full / 2);
		drawFill(g, barStrip, bx + 2, by + 20, 2, full * 2 / 3);
		int end = bx + (cells + 1) * 4 + 3;
		drawMarker(g, digits, 1, bx - 29, by + 3);
		drawMarker(g, digits, 2, bx - 29, by + 21);
		drawMarker(g, digits, 3, end, by - 2);
		drawMarker(g, digits, 4, end, by + 7);
		drawMarker(g, digits, 5, end, by + 18);
		// The exp bar sits at the very bottom of the game screen; it is drawn under the image here.
		int ey = top + hudBar.getHeight() + 4;
		g.setColor(0x29303D);
		g.fillRect(0, ey, ScreenSize.width, 4);
		g.setColor(0xE49B2E);
		g.fillRect(0, ey, ScreenSize.width * 3 / 5, 4);
		g.setColor(0xFFFF00);
		g.fillRect(1, ey + 1, ScreenSize.width * 3 / 5 - 2, 1);
		drawMarker(g, digits, 6, ScreenSize.centerX - 3, ey + 7);
		// Legend in two columns of three.
		int ly = ey + 20;
		int[] labels = { 0, 1, 2, 3, 4, 9 };
		for (int i = 0; i < labels.length; i++) {
			int lx = i < 3 ? 16 : ScreenSize.centerX + 8;
			int row = ly + (i % 3) * (Util.lineHeight + 4);
			drawMarker(g, digits, i + 1, lx, row + (Util.lineHeight - 7 >> 1));
			g.setColor(TEXT);
			g.drawString(GameStrings.statusLabels[labels[i]], lx + 10, row, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * The equipment screen's panel: /ui/21.png with three /ui/20.png separators and the four
	 * numbers attack, defence, level and gold, each labelled with statusLabels 5 to 8.
	 */
	private void drawPanelPage(Graphics g, int top, Image separator, Image statPanel, Image digits) {
		int px = ScreenSize.centerX - 65;
		int py = top + 8;
		g.drawImage(statPanel, px, py, Graphics.TOP | Graphics.LEFT);
		for (int i = 0; i < 3; i++) {
			g.drawImage(separator, px + 35, py + 16 + i * 23, Graphics.TOP | Graphics.LEFT);
		}
		int[] numbers = { GameProgress.attack, GameProgress.defense, GameProgress.level, GameProgress.gold };
		for (int i = 0; i < 4; i++) {
			Util.drawNumber(g, digits, 6, 7, px + 75, py + 17 + i * 23, numbers[i]);
			g.setColor(TEXT);
			g.drawString(GameStrings.statusLabels[5 + i], px + 82, py + 17 + i * 23, Graphics.BOTTOM | Graphics.LEFT);
		}
	}

	/**
	 * A bar fill of width w px in 4 px segments cut from row stripRow of /ui/444.png, as the Hud
	 * draws it: the first segment shows strip columns 0-3, the middle ones 4-7 and the last 8-11.
	 */
	private static void drawFill(Graphics g, Image strip, int x, int y, int stripRow, int w) {
		for (int i = 0; i << 2 < w; i++) {
			int sx = x + (i << 2);
			int src = i == 0 ? 0 : (i + 1) << 2 >= w ? 8 : 4;
			g.setClip(sx, y, w - (i << 2) < 4 ? w - (i << 2) : 4, 4);
			g.drawImage(strip, sx - src, y - (stripRow << 2), Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
	}

	// A one-digit marker from the 6x7 strip with its top-left corner at (x, y).
	private static void drawMarker(Graphics g, Image digits, int n, int x, int y) {
		ImageDrawer.drawFrame(g, digits, n, 6, 7, x, y);
	}
}

package tools;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Blits one w x h cell of a sprite sheet with its top-left corner at (x, y). The clip is narrowed
 * to the cell and the caller's clip is restored afterwards, so a sheet whose size does not divide
 * evenly cannot throw.
 */
public final class ImageDrawer {
	// Frame f of a sheet read row by row: a one-row sheet is a horizontal strip, a one-column sheet
	// (such as the 240x32 fade strip) a vertical one.
	public static final void drawFrame(Graphics g, Image img, int frame, int w, int h, int x, int y) {
		int cols = img.getWidth() / w;
		drawRegion(g, img, frame % cols, frame / cols, w, h, x, y);
	}

	// The cell at column col and row row, i.e. the source rectangle (col*w, row*h, w, h).
	public static final void drawRegion(Graphics g, Image img, int col, int row, int w, int h, int x, int y) {
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		g.clipRect(x, y, w, h);
		g.drawImage(img, x - col * w, y - row * h, Graphics.TOP | Graphics.LEFT);
		g.setClip(cx, cy, cw, ch);
	}
}

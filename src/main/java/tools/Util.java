package tools;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shared helpers: the game font and its metrics, image loading, random numbers, digit strips and
 * text drawing. Text written as "<...>" is marked: the brackets are not drawn and the enclosed
 * part is drawn in HIGHLIGHT.
 */
public final class Util {
	public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	// Height of one text line.
	public static int lineHeight = font.getHeight();
	// Heading band behind a title drawn at y 7 to 10.
	public static int headerHeight = lineHeight + 4;
	// Black band behind a drawText line at y 2.
	public static int bannerHeight = lineHeight + 4;
	// Advance of one CJK glyph.
	public static int charWidth = font.charWidth('\u4E2D');

	private static final int HIGHLIGHT = 0xFF0000;
	private static final Random rnd = new Random();

	public static final int stringWidth(String s) {
		return font.stringWidth(s);
	}

	// Missing or broken images give null after printing the cause.
	public static final Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Throwable e) {
			System.out.println("loadImage " + path + ": " + e);
			return null;
		}
	}

	// min to max, both included.
	public static final int random(int min, int max) {
		return min + rnd.nextInt(max - min + 1);
	}

	// 0 to n-1.
	public static final int random(int n) {
		return rnd.nextInt(n);
	}

	// (x1, y1) and (x2, y2) are opposite corners; the edges count as inside.
	public static final boolean inRect(int px, int py, int x1, int y1, int x2, int y2) {
		return px >= x1 && px <= x2 && py >= y1 && py <= y2;
	}

	// State of the story flag with the given number.
	public static final int flagOf(int key) {
		return elements.Flags.values[key];
	}

	// Number of decimal digits; 0 has one.
	public static final int digitCount(int n) {
		int count = 0;
		do {
			count++;
			n /= 10;
		} while (n != 0);
		return count;
	}

	/**
	 * Draws value from a strip of w x h digit cells (cell d shows digit d), right-aligned: (x, y)
	 * is the bottom-right corner of the last digit and the digits run leftwards.
	 */
	public static final void drawNumber(Graphics g, Image img, int w, int h, int x, int y, int value) {
		do {
			x -= w;
			ImageDrawer.drawFrame(g, img, value % 10, w, h, x, y - h);
			value /= 10;
		} while (value != 0);
	}

	// mode 0: (x, y) is the top-left corner of the first digit; any other mode is the
	// bottom-right form above.
	public static final void drawNumber(Graphics g, Image img, int w, int h, int x, int y, int value, int mode) {
		if (mode != 0) {
			drawNumber(g, img, w, h, x, y, value);
			return;
		}
		drawNumber(g, img, w, h, x + digitCount(value) * w, y + h, value);
	}

	/**
	 * Draws value in a field of digits cells whose top-left corner is (x, y); note x and y come
	 * before w and h here. With pad 1 the field is filled with leading zeros (time 09:05), with 0
	 * the unused leading cells stay empty.
	 */
	public static final void drawNumber(Graphics g, Image img, int x, int y, int w, int h, int digits, int value, int pad) {
		int right = x + digits * w;
		if (pad == 0) {
			drawNumber(g, img, w, h, right, y + h, value);
			return;
		}
		for (int i = 1; i <= digits; i++) {
			ImageDrawer.drawFrame(g, img, value % 10, w, h, right - i * w, y);
			value /= 10;
		}
	}

	/**
	 * Appends text from index start on to out as lines no wider than maxWidth in font. The texts
	 * have no spaces to break at, so a line breaks after any character; leading spaces are kept.
	 */
	public static final void wrapText(Vector out, String text, int maxWidth, int start) {
		int len = text.length();
		while (start < len) {
			int end = start + 1;
			while (end < len && font.substringWidth(text, start, end + 1 - start) <= maxWidth)
				end++;
			out.addElement(text.substring(start, end));
			start = end;
		}
	}

	// Pages needed for n lines at perPage a page, rounded up; never fewer than 1.
	public static final int countPages(int n, int perPage) {
		return n <= 0 ? 1 : (n + perPage - 1) / perPage;
	}

	// One line in white with marked parts highlighted; (x, y) is its top-left corner.
	public static final void drawText(Graphics g, String s, int x, int y) {
		g.setFont(font);
		drawMarked(g, s, x, y, 0xFFFFFF);
	}

	/**
	 * A one-line message in a framed box: c1 outer border, c2 inner border, c3 fill, c4 text. x is
	 * the centre of the text and y its top; pad adds space between text and border. markup 1 reads
	 * "<...>" as marked text, markup 0 draws the text as it is.
	 */
	public static final void drawMessageBox(Graphics g, String text, int x, int y, int c1, int c2, int c3, int c4, int pad,
			int markup) {
		g.setFont(font);
		int textWidth = font.stringWidth(markup != 0 ? stripMarks(text) : text);
		int left = x - (textWidth >> 1);
		pad += 4;
		int bx = left - pad;
		int by = y - pad;
		int bw = textWidth + (pad << 1);
		int bh = lineHeight + (pad << 1);
		g.setColor(c1);
		g.fillRect(bx - 4, by - 4, bw + 8, bh + 8);
		g.setColor(c2);
		g.fillRect(bx - 2, by - 2, bw + 4, bh + 4);
		g.setColor(c3);
		g.fillRect(bx, by, bw, bh);
		if (markup != 0) {
			drawMarked(g, text, left, y, c4);
		} else {
			g.setColor(c4);
			g.drawString(text, left, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	// Draws s segment by segment, switching to HIGHLIGHT after '<' and back to plain after '>'.
	private static void drawMarked(Graphics g, String s, int x, int y, int plain) {
		int len = s.length();
		boolean marked = false;
		int i = 0;
		while (i < len) {
			int j = i;
			while (j < len && s.charAt(j) != '<' && s.charAt(j) != '>')
				j++;
			if (j > i) {
				g.setColor(marked ? HIGHLIGHT : plain);
				g.drawString(s.substring(i, j), x, y, Graphics.TOP | Graphics.LEFT);
				x += font.substringWidth(s, i, j - i);
			}
			if (j < len)
				marked = s.charAt(j) == '<';
			i = j + 1;
		}
	}

	private static String stripMarks(String s) {
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c != '<' && c != '>')
				sb.append(c);
		}
		return sb.toString();
	}

	// A filled triangle about 8 px high in the current colour, its tip at (x, y): dir 0 points
	// left, 1 right.
	public static final void drawArrow(Graphics g, int x, int y, int dir) {
		int back = dir == 0 ? x + 4 : x - 4;
		g.fillTriangle(x, y, back, y - 4, back, y + 4);
	}

	/**
	 * Draws map[row][col] at (ox + col*tw, oy + row*th). Tile numbers start at 1 (0 is empty) and
	 * run row by row through a sheet of cols tiles a row, so tile k is cell ((k-1)%cols, (k-1)/cols).
	 */
	public static final void drawTiles(Graphics g, byte[][] map, Image tiles, int tw, int th, int ox, int oy, int cols) {
		for (int row = 0; row < map.length; row++) {
			for (int col = 0; col < map[row].length; col++) {
				int k = (map[row][col] & 0xFF) - 1;
				if (k >= 0)
					ImageDrawer.drawRegion(g, tiles, k % cols, k / cols, tw, th, ox + col * tw, oy + row * th);
			}
		}
	}

	// count copies of frame idx of img side by side, the first with its top-left corner at (x, y).
	public static final void drawRepeated(Graphics g, Image img, int idx, int x, int y, int w, int h, int count) {
		for (int i = 0; i < count; i++)
			ImageDrawer.drawFrame(g, img, idx, w, h, x + i * w, y);
	}
}

package dialog;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import elements.Scene;
import tools.ScreenSize;
import tools.Util;
import ui.game.GameScreen;

/**
 * The speech box of GameScreen state 1. It shows one talk of the stage's scene file page by page:
 * every line of the talk starts a new page, and a line longer than the box wraps onto further
 * pages of linesPerPage lines. The text of a page is revealed a few characters per update; the
 * event script pages and closes the box and runs the talk's commands when it ends.
 */
public final class DialogState {
	/**
	 * Set when a screen that covered the world (the shop) closes. The next update lays the text
	 * out again and reveals the current page anew.
	 */
	public static boolean needsRefresh = false;
	/** Characters revealed per update. */
	private static final int REVEAL_SPEED = 2;
	public GameScreen owner = null;
	/** Drawn at the left of the box when not null; the text then starts right of it. */
	public Image portrait = null;
	public int linesPerPage = 2;
	/** 0 a person's talk (white text on black), 1 an event after a fight (yellow on dark red). */
	public int mode = 0;
	/** Space in px between the border and the text. */
	public int margin = 10;
	public String key = null;
	/** The talk shown; null when the scene has none for key, and the box then shows one empty page. */
	public Scene.Talk talk = null;
	/** String[] pages of wrapped lines. */
	private Vector pages = new Vector();
	public int page = 0;
	/** Characters of the page revealed so far. */
	public int shown = 0;
	/** Set by the event script when the last page was confirmed; the box is then no longer drawn. */
	public boolean done = false;
	private int boxX = 0;
	private int boxY = 0;
	private int boxWidth = 0;
	private int boxHeight = 0;
	private int tick = 0;

	public DialogState(GameScreen owner, Image portrait, int linesPerPage, int mode, int margin) {
		this.owner = owner;
		this.portrait = portrait;
		this.linesPerPage = linesPerPage;
		this.mode = mode;
		this.margin = margin;
	}

	/**
	 * Shows talk key of the current scene from its first page. The box spans the screen width less
	 * 4 px a side, moved right by dx, and is boxHeight high. Vertically the anchor decides: with
	 * Graphics.BOTTOM its bottom is edge px above the screen bottom, with TOP its top is edge px
	 * below the screen top, otherwise it is centred; dy then moves it down. GameScreen opens the
	 * fight events with ("1", 0, 0, 60, 28, HCENTER | BOTTOM), which keeps the box above the soft
	 * key corners.
	 */
	public final void open(String key, int dx, int dy, int boxHeight, int edge, int anchor) {
		this.key = key;
		talk = owner.sceneData.talkFor(key);
		boxX = 4 + dx;
		boxWidth = ScreenSize.width - 8;
		this.boxHeight = boxHeight;
		if ((anchor & Graphics.BOTTOM) != 0) {
			boxY = ScreenSize.height - edge - boxHeight;
		} else if ((anchor & Graphics.TOP) != 0) {
			boxY = edge;
		} else {
			boxY = (ScreenSize.height - boxHeight) >> 1;
		}
		boxY += dy;
		layout();
		page = 0;
		shown = 0;
		done = false;
	}

	// Wraps every talk line to the text width and cuts it into pages of linesPerPage lines.
	private void layout() {
		pages.removeAllElements();
		int textWidth = boxWidth - margin * 2 - (portrait != null ? portrait.getWidth() + margin : 0);
		if (talk != null) {
			Vector lines = new Vector();
			for (int i = 0; i < talk.lines.length; i++) {
				lines.removeAllElements();
				Util.wrapText(lines, talk.lines[i], textWidth, 0);
				for (int first = 0; first < lines.size(); first += linesPerPage) {
					String[] text = new String[Math.min(linesPerPage, lines.size() - first)];
					for (int j = 0; j < text.length; j++) {
						text[j] = (String) lines.elementAt(first + j);
					}
					pages.addElement(text);
				}
			}
		}
		if (pages.size() == 0) {
			pages.addElement(new String[0]);
		}
	}

	public final boolean hasNextPage() {
		return page + 1 < pages.size();
	}

	public final void nextPage() {
		page++;
		shown = 0;
	}

	// Characters on the current page.
	private int pageLength() {
		String[] text = (String[]) pages.elementAt(page);
		int length = 0;
		for (int i = 0; i < text.length; i++) {
			length += text[i].length();
		}
		return length;
	}

	public final boolean revealed() {
		return shown >= pageLength();
	}

	public final void revealAll() {
		shown = pageLength();
	}

	public final void update() {
		if (needsRefresh) {
			needsRefresh = false;
			layout();
			if (page >= pages.size()) {
				page = pages.size() - 1;
			}
			shown = 0;
		}
		if (!revealed()) {
			shown += REVEAL_SPEED;
		}
		if (++tick > 100000) {
			tick = 0;
		}
	}

	/**
	 * Double frame in the colours of the game's other boxes, the portrait, the revealed text and,
	 * once the page is complete, a blinking down arrow at the bottom right.
	 */
	public final void paint(Graphics g) {
		g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
		g.setColor(0x9D8264);
		g.fillRect(boxX, boxY, boxWidth, boxHeight);
		g.setColor(0xD2B182);
		g.fillRect(boxX + 2, boxY + 2, boxWidth - 4, boxHeight - 4);
		g.setColor(mode == 1 ? 0x400000 : 0);
		g.fillRect(boxX + 4, boxY + 4, boxWidth - 8, boxHeight - 8);
		int textX = boxX + margin;
		if (portrait != null) {
			g.drawImage(portrait, textX, boxY + (boxHeight >> 1), Graphics.LEFT | Graphics.VCENTER);
			textX += portrait.getWidth() + margin;
		}
		g.setFont(Util.font);
		String[] text = (String[]) pages.elementAt(page);
		int left = shown;
		for (int i = 0; i < text.length && left > 0; i++) {
			String line = left < text[i].length() ? text[i].substring(0, left) : text[i];
			left -= line.length();
			if (mode == 1) {
				g.setColor(0xFFFF00);
				g.drawString(line, textX, boxY + margin + i * Util.lineHeight, Graphics.TOP | Graphics.LEFT);
			} else {
				Util.drawText(g, line, textX, boxY + margin + i * Util.lineHeight);
			}
		}
		if (revealed() && tick % 10 < 6) {
			int ax = boxX + boxWidth - margin;
			int ay = boxY + boxHeight - margin;
			g.setColor(0xE2BA64);
			g.fillTriangle(ax - 8, ay - 5, ax, ay - 5, ax - 4, ay);
		}
	}
}

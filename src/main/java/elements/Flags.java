package elements;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import abcd.GameConfig;
import tools.GameStrings;
import tools.InputMapper;
import tools.ScreenSize;
import tools.Util;
import ui.game.GameScreen2;

/**
 * The story flags and the quest log screen (in-game submenu row 0).
 *
 * values holds the story flags read by Util.flagOf; it is zeroed for a new game and replaced by
 * the saved array on a load. Its last entries, READ_BASE + 1 to READ_BASE + 15, belong to this
 * screen: each holds the state quest q had when it was last opened here, 0 when it has not been
 * read since it changed, so the log can show it as new.
 *
 * Quest q (1 to 15) is mission entry "q": 0 not taken, 1 taken, 2 done. The log lists every quest
 * that is taken or done; confirm opens its text, which pages with confirm and closes with back.
 */
public final class Flags {
	public static int[] values = new int[200];
	private static final int READ_BASE = 184;
	private static final int QUESTS = 15;

	private static final String[] titles = { "哈达特的召唤", "莉拉的贝壳", "走失的孩子", "玛莉亚的花", "布利兹的考验",
			"检查站的栅栏", "水道的钥匙", "细语的耳环", "银的首饰", "金的首饰", "蕾雅的口琴", "黑珍珠", "光之圣杯", "幻梦的石像",
			"神官的衣装" };
	private static final String[] texts = {
			"村民说哈达特正在找你。到「哈达特的家」去，听听他想说些什么。",
			"哈达特交给你一枚「莉拉的贝壳」，带着它无论走多远都能与他交谈。先去「隆雷姆的道具店」做好出发的准备。",
			"古雷翁的儿子跑进了「神殿哈达尔管区」，一直没有回来。找到他，把他平安带回「古雷翁的家」。",
			"玛莉亚的母亲病倒了，需要「玛鲁之花」的香气安神。采一朵花送到「玛莉亚的家」。",
			"布利兹不相信外来的剑士。打倒「神殿哈达尔管区」里的魔物头目，让他见识你的本领。",
			"通往神殿北部的检查站由恶魔把守。在「神殿梅隆管区」找到「通行证」，让他们升起栅栏。",
			"下水道调整室的门被锁住了。哥特说钥匙掉在「下水道东部」的某处，找到「水道的钥匙」。",
			"「下水道中部」传来若有若无的呼救声。戴上「细语的耳环」，循着声音找到求救的人。",
			"「神殿拖霸管区」的神官藏有「银的首饰」。把它带到女神像前，打开前往「神殿本馆东」的道路。",
			"在「神殿法特克管区」取得「金的首饰」，让女神像指引你前往「神殿中枢隧道」。",
			"邪恶的魔力笼罩着「钟楼」。找回蕾雅的「银之口琴」，用清澈的曲调驱散它。",
			"传说「德鲁加」洞窟的最深处沉睡着蕴含火焰的「黑珍珠」。把它带回来。",
			"「达雷斯」弥漫着封印魔法的瘴气。向光之神官借来「圣杯」，用圣水净化那里。",
			"将「幻梦的石像」带到「女神王宫」，借助古代巫女的净化之力解开王国的谜团。",
			"隆雷姆答应为你缝制一套神官的衣装。穿上它，才能不被怀疑地进入「神殿王宫」。" };
	private static final String[] stateNames = { "进行中", "已完成" };

	// values index of the highlighted quest's read mark; READ_BASE (always 0) while the list is empty.
	public int selectedIndex = READ_BASE;
	// Pages of the open quest text; 1 while the list shows.
	public int count = 1;
	// The list shows and has a quest to open.
	public boolean active = false;
	// Quest numbers in list order; null until the next draw rebuilds it from the mission table.
	private int[] listed = null;
	private int size = 0;
	private int row = 0;
	private int top = 0;
	private boolean reading = false;
	private Vector lines = null;
	private int pageIndex = 0;
	private int panelX;
	private int panelY;
	private int panelW;
	private int panelH;
	private int rowHeight;
	private int rowsVisible;
	private int linesPerPage;

	// Everything it shows comes from the static mission table, so the game is not kept.
	public Flags(GameScreen2 game) {
	}

	// Lays the panel out between the title box and the HUD bar.
	public final void init() {
		panelX = 12;
		panelY = Util.lineHeight + 16;
		panelW = ScreenSize.width - 24;
		panelH = GameConfig.hudY - 6 - panelY;
		rowHeight = Util.lineHeight + 4;
		rowsVisible = (panelH - 8) / rowHeight;
		// The open text leaves two lines for its title and the page number.
		linesPerPage = (panelH - 8) / Util.lineHeight - 2;
	}

	private static int stateOf(int quest) {
		return ((SaveEntry) GameScreen2.mission.entries.get(Integer.toString(quest))).value;
	}

	// Rebuilds the list; a quest whose state changed since it was read becomes unread again.
	private void build() {
		listed = new int[QUESTS];
		size = 0;
		for (int q = 1; q <= QUESTS; q++) {
			int state = stateOf(q);
			if (values[READ_BASE + q] != state) {
				values[READ_BASE + q] = 0;
			}
			if (state > 0) {
				listed[size++] = q;
			}
		}
		row = 0;
		top = 0;
		select();
	}

	private void select() {
		selectedIndex = size > 0 ? READ_BASE + listed[row] : READ_BASE;
		active = !reading && size > 0;
	}

	public final void draw(Graphics g) {
		if (listed == null) {
			build();
		}
		g.setColor(GameConfig.colors[6]);
		g.fillRect(0, 0, ScreenSize.width, ScreenSize.height);
		g.setFont(Util.font);
		drawBox(g, ScreenSize.centerX - 50, 4, 100, Util.lineHeight + 4);
		g.setColor(14858596);
		g.drawString(GameStrings.menuItems[0], ScreenSize.centerX, 6, Graphics.TOP | Graphics.HCENTER);
		drawBox(g, panelX, panelY, panelW, panelH);
		if (reading) {
			drawQuest(g);
		} else if (size == 0) {
			g.setColor(14858596);
			g.drawString("暂无任务", ScreenSize.centerX, panelY + (panelH - Util.lineHeight >> 1), Graphics.TOP | Graphics.HCENTER);
		} else {
			drawList(g);
		}
	}

	// A panel in the colours of the other menu screens: outer border 7, inner border 8, fill 9.
	private static void drawBox(Graphics g, int x, int y, int w, int h) {
		g.setColor(GameConfig.colors[9]);
		g.fillRect(x, y, w, h);
		g.setColor(GameConfig.colors[7]);
		g.drawRect(x, y, w, h);
		g.setColor(GameConfig.colors[8]);
		g.drawRect(x + 1, y + 1, w - 2, h - 2);
	}

	// Unread quests are yellow, done ones grey; the state stands right-aligned in each row.
	private void drawList(Graphics g) {
		for (int i = 0; i < rowsVisible && top + i < size; i++) {
			int q = listed[top + i];
			int y = panelY + 4 + i * rowHeight;
			if (top + i == row) {
				g.setColor(1986327);
				g.fillRect(panelX + 3, y, panelW - 5, rowHeight);
			}
			int state = stateOf(q);
			g.setColor(values[READ_BASE + q] == 0 ? 0xFFFF00 : state == 2 ? GameConfig.colors[12] : 14858596);
			g.drawString(titles[q - 1], panelX + 8, y + 2, Graphics.TOP | Graphics.LEFT);
			g.drawString(stateNames[state == 2 ? 1 : 0], panelX + panelW - 6, y + 2, Graphics.TOP | Graphics.RIGHT);
		}
	}

	private void drawQuest(Graphics g) {
		int q = listed[row];
		g.setColor(0xFFFF00);
		g.drawString(titles[q - 1], panelX + 8, panelY + 4, Graphics.TOP | Graphics.LEFT);
		g.drawString(stateNames[stateOf(q) == 2 ? 1 : 0], panelX + panelW - 6, panelY + 4, Graphics.TOP | Graphics.RIGHT);
		g.setColor(14858596);
		int first = pageIndex * linesPerPage;
		for (int i = first; i < lines.size() && i < first + linesPerPage; i++) {
			g.drawString((String) lines.elementAt(i), panelX + 6, panelY + 4 + (i - first + 1) * Util.lineHeight, Graphics.TOP | Graphics.LEFT);
		}
		if (count > 1) {
			g.drawString((pageIndex + 1) + "/" + count, panelX + panelW - 6, panelY + panelH - 4, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	/**
	 * Raw key codes. In the list: up and down move, confirm opens the quest and marks it read,
	 * back returns to the submenu (GameCanvas state 8). In a quest: confirm turns the page,
	 * wrapping to the first, and back returns to the list.
	 */
	public final void handleKey(int keyCode) {
		int key = InputMapper.mapKey(keyCode);
		if (reading) {
			if (key == -5 || key == -6) {
				pageIndex = pageIndex < count - 1 ? pageIndex + 1 : 0;
			} else if (key == -7) {
				reading = false;
				lines = null;
				count = 1;
				select();
			}
			return;
		}
		switch (key) {
		case -1:
			if (size > 0) {
				row = row > 0 ? row - 1 : size - 1;
				scroll();
			}
			break;
		case -2:
			if (size > 0) {
				row = row < size - 1 ? row + 1 : 0;
				scroll();
			}
			break;
		case -5:
		case -6:
			if (size > 0) {
				open();
			}
			break;
		case -7:
			// The screen is kept for later visits; the list is rebuilt then, since quests may
			// have changed in between.
			listed = null;
			active = false;
			ui.game.GameCanvas.screenState = 8;
			break;
		}
	}

	// Keeps the cursor row inside the visible rows.
	private void scroll() {
		if (row < top) {
			top = row;
		} else if (row >= top + rowsVisible) {
			top = row - rowsVisible + 1;
		}
		select();
	}

	private void open() {
		int q = listed[row];
		lines = new Vector();
		Util.wrapText(lines, texts[q - 1], panelW - 12, 0);
		count = Util.countPages(lines.size(), linesPerPage);
		pageIndex = 0;
		reading = true;
		values[selectedIndex] = stateOf(q);
		select();
	}

	public final void release() {
		lines = null;
		listed = null;
	}
}

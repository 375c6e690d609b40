/*
 * Runs the game's front menu as a state machine: the `state` field chooses which page `render`,
 * `tick` and `onKeyPressed` handle. The pages are the animated main menu (6), the sound option
 * (2), paged help drawn by `BoardView` (3), the exit page (4), the save-slot picker (5) and the
 * about text (7); state 8 waits and then returns to the menu. The canvas calls `initScene`
 * repeatedly, one load step per call, until it returns true. `selectItem` turns a main-menu choice
 * into a canvas screen switch or a new state, and `showMain` leads back to state 6. `release`
 * drops images and, when a save is being restored, the music.
 */
package ui.menu;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import abcd.GameCanvas;
import abcd.GameConfig;
import abcd.rms.SaveStore;
import elements.BoardView;
import tools.ImageDrawer;
import tools.ScreenSize;
import tools.Util;
import ui.Screen;

/**
 * UI screen: menu screen
 * 
 */
public final class MenuScreen extends Screen {
	/**
	 * Frame counter advanced by `tick()`; `showMain`, `initLayout` and slot changes reset it to 0,
	 * and it wraps past 1000000.
	 */
	public int tick = 0;

	/**
	 * Maps the selected item (0 to 6) to the value passed to `ImageDrawer.drawRegion` for the item
	 * strip; items 0 and 1 share 0, but item 1 is drawn from `moreGamesImage` instead.
	 */
	private int[] frameIndex = { 0, 0, 1, 2, 3, 4, 5 };

	private Image panelImage = null;
	private Image tileImage = null;
	private Image exitImage = null;

	/**
	 * Holds five entries on the wide layout and three otherwise; indexes 3 and 4 are read only
	 * when `GameConfig.wide` is set.
	 */
	private Image[] menuImages = null;
	private Image[] uiImages = null;
	private Image moreGamesImage = null;

	private int animFrame = 0;

	/**
	 * Page selector read by `render`, `tick`, `onKeyPressed` and `paintFooter`; its values are
	 * listed in the overview.
	 */
	private int state = 0;

	private int selected = 0;
	private int subState = 0;
	/**
	 * Main-menu item animation: -1 runs the `countdown` reveal, 0 is idle with the `cursor` cycle,
	 * and 1 plays the three `step` frames after a move; keys act only in phase 0.
	 */
	private int phase = -1;
	private int countdown = 6;
	private int cursor = 0;
	private int step = 0;

	/**
	 * Two save slots with six values each; -1 at `[slot][0]` marks an empty slot. `loadRecords`
	 * replaces a row with the stored data.
	 */
	private int[][] records = { { -1, -1, -1, -1, -1, -1 }, { -1, -1, -1, -1, -1, -1 } };

	private int[] levels = { 0, 0 };
	private int[] slotHp = { 0, 0 };

	/**
	 * Wrapped help or about lines; null when nothing is loaded, so the help page draws no list
	 * until `loadItems` runs.
	 */
	private Vector lines = null;
	private int tabIndex = 0;
	private int marginX = 0;
	private int titleY = 0;
	private int itemWidth = 0;
	private int listBottom = 0;
	private int linesPerPage = 0;
	private int pageCount = 1;
	private int pageIndex = 0;

	/**
	 * Offset of the save-page tile map, chosen per size class in `initLayout`.
	 */
	private int markX = 0;
	private int markY = 0;
	/**
	 * Top-left of the animated menu item; `paintMenu` recomputes `iconX` every frame and
	 * `initLayout` sets `iconY`.
	 */
	private int iconX = 99;
	private int iconY = 169;

	private BoardView board = null;

	/**
	 * Thirteen rows of eleven tile indexes drawn with 16x16 tiles on the save page; only rows 2 to
	 * 8, columns 1 to 9 are nonzero and form a framed block.
	 */
	private byte[][] tileMap = { { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
			{ 0, 1, 2, 2, 2, 2, 2, 2, 2, 3, 0 }, { 0, 4, 5, 5, 5, 5, 5, 5, 5, 6, 0 },
			{ 0, 4, 5, 5, 5, 5, 5, 5, 5, 6, 0 }, { 0, 4, 5, 5, 5, 5, 5, 5, 5, 6, 0 },
			{ 0, 4, 5, 5, 5, 5, 5, 5, 5, 6, 0 }, { 0, 4, 5, 5, 5, 5, 5, 5, 5, 6, 0 },
			{ 0, 7, 8, 8, 8, 8, 8, 8, 8, 9, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
			{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
			{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 } };

	/**
	 * Constructs the menu screen with a game canvas reference.
	 * 
	 * @param gameCanvas the owning game canvas
	 */
	public MenuScreen(GameCanvas gameCanvas) {
		// Only stores the canvas; images, layout and music come later through `initScene`.
		canvas = gameCanvas;
	}

	/** {@inheritDoc} */
	public final void render(Graphics g) {
		// Each state paints its page and then `paintFooter` runs; state 8 has no case, and
		// `paintFooter` returns early for it, so nothing is drawn then.
		switch (state) {
		case 2:
			paintOptionInfo(g);
			break;
		case 3:
			g.setColor(0);
			g.fillRect(0, 0, ScreenSize.width, ScreenSize.height);

			if (lines != null) {
				board.draw(g, tabIndex, lines, marginX, titleY, itemWidth, linesPerPage, pageIndex, uiImages[7],
						uiImages[0], uiImages[1], uiImages[2], uiImages[3], uiImages[4], uiImages[5], uiImages[6]);
			}
			break;
		case 4:
			g.setColor(0);
			g.fillRect(0, 0, ScreenSize.width, ScreenSize.height);
			g.drawImage(exitImage, ScreenSize.centerX, ScreenSize.centerY, Graphics.VCENTER | Graphics.HCENTER);

			g.setColor(16777215);
			g.setFont(Util.font);
			g.drawString("更多精彩游戏", ScreenSize.centerX, ScreenSize.centerY - 15,
					Graphics.BOTTOM | Graphics.HCENTER);
			g.drawString("尽在游戏频道", ScreenSize.centerX, ScreenSize.centerY,
					Graphics.BOTTOM | Graphics.HCENTER);
			g.drawString("www.gamesite.example", ScreenSize.centerX, ScreenSize.centerY + 15,
					Graphics.BOTTOM | Graphics.HCENTER);

			g.drawString("确认", 2, ScreenSize.height - 2, Graphics.BOTTOM | Graphics.LEFT);
			g.drawString("退出", ScreenSize.width - 2, ScreenSize.height - 2,
					Graphics.BOTTOM | Graphics.RIGHT);
			break;
		case 5:
			clearScreen(g, 0);

			// Both images come from `loadRecords`, so the panel is skipped until that has run.
			if (panelImage != null && tileImage != null) {
				Util.drawTiles(g, tileMap, tileImage, 16, 16, markX, markY, 3);

				g.setColor(1986327);
				// Each slot row is 38 px high inside a 134 px wide panel; with centerY 160 the bar
				// top is at 93 for slot 0 and 131 for slot 1.
				g.fillRect(ScreenSize.centerX - 67, ScreenSize.centerY - 67 + GameConfig.slot * 38, 134, 38);

				paintRecords(g);
			}
			break;
		case 6:
			paintMenu(g);
			break;
		case 7:
			paintTextList(g);
			break;
		}

		paintFooter(g);
	}

	/** {@inheritDoc} */
	public final void tick() {
		switch (state) {
		case 3:
			board.update();
			break;
		case 6:
			// Advances every second tick through nine frames: at 8, `++animFrame` gives 9, which
			// wraps to 0.
			if (tick % 2 == 0) {
				animFrame = ++animFrame > 8 ? 0 : animFrame;
			}

			if (phase == 0) {
				// Cursor cycle: tick 29 sets it to 3, the next ticks count it down and clamp it at
				// 0, and from tick 50 it is set back to 3 with tick reset to 30, so it repeats
				// every 20 ticks.
				if (tick == 29) {
					cursor = 3;
				} else if (tick >= 30 && tick <= 33) {
					cursor--;

					if (cursor <= 0) {
						cursor = 0;
					}
				} else if (tick >= 50) {
					cursor = 3;
					tick = 30;
				}
			} else if (phase == -1) {
				// The reveal lasts six ticks (6 down to 0) before the item goes idle.
				if (--countdown <= 0) {
					phase = 0;
				}
			} else if (phase == 1) {
				// `step` takes the values 1 and 2, and on the third tick the item goes back to the
				// six-tick reveal, so each move plays transition then reveal.
				if (++step > 2) {
					phase = -1;
					countdown = 6;
					step = 0;
				}
			}
			break;
		case 8:
			if (subState == 1 && tick >= 30) {
				state = 6;
			}
			break;
		}

		// Keeps the counter from growing without bound; the menu logic only compares small tick
		// values.
		if (++tick > 1000000) {
			tick = 0;
		}
	}

	/** {@inheritDoc} */
	public final void onKeyPressed(int key) {
		// Actions handled below: -1/-3 and -2/-4 move, -5/-6 confirm, -7 goes back;
		// `onPointerPressed` sends -6 and -7 for the left and right soft-key areas.
		int action = tools.InputMapper.mapKey(key);

		switch (state) {
		case 2:
			handleOptionKey(action);
			break;
		case 3:
			handleListKey(action);
			break;
		case 4:
			if (action == -6) {
				canvas.exitGame();
			} else if (action == -7) {
				canvas.back();
			}
			break;
		case 5:
			switch (action) {
			case -1:
			case -3:
				GameConfig.slot--;

				// Two slots: decrementing from 0 gives -1, which wraps to 1.
				GameConfig.slot = GameConfig.slot < 0 ? 1 : GameConfig.slot;

				tick = 0;
				break;
			case -2:
			case -4:
				GameConfig.slot++;

				GameConfig.slot = GameConfig.slot > 1 ? 0 : GameConfig.slot;

				tick = 0;
				break;
			case -7:
				showMain();
				break;
			case -5:
			case -6:
				// `&&` binds tighter than `||`, so this reads "the chosen slot holds a record"; an
				// empty slot simply returns to the menu.
				if (records[0][0] != -1 && GameConfig.slot == 0 || records[1][0] != -1 && GameConfig.slot == 1) {
					// Set before the switch; `release` reads this flag to decide whether to stop
					// and close the menu music.
					GameConfig.restoring = true;

					canvas.switchScreen(4);
				} else {
					showMain();
				}
				break;
			}
			break;
		case 6:
			switch (action) {
			case -1:
			case -3:
				// Moves are taken only when idle, so an unfinished transition is never cut short;
				// the seven items wrap from 0 to 6.
				if (phase == 0) {
					phase = 1;
					step = 0;

					selected--;

					selected = selected < 0 ? 6 : selected;

					// item 4 is skipped in compact mode
					if (GameConfig.skipSoundPrompt && selected == 4) {
						selected = 3;
					}
				}
				break;
			case -2:
			case -4:
				if (phase == 0) {
					phase = 1;
					step = 0;

					selected++;

					selected = selected > 6 ? 0 : selected;

					// Going down from item 3 in this mode lands on 5.
					if (GameConfig.skipSoundPrompt && selected == 4) {
						selected = 5;
					}
				}
				break;
			case -5:
			case -6:
				if (phase == 0) {
					selectItem();
				}
				break;
			}
			break;
		case 7:
			handleTextKey(action);
			break;
		case 8:
			break;
		}
	}

	/** {@inheritDoc} */
	public final void onPointerPressed(int x, int y) {
		// Bottom-left and bottom-right areas, 44 by 25 px, act as the two soft keys and send the
		// same actions as the keys.
		if (tools.Util.inRect(x, y, 0, ScreenSize.height - 25,
				44, ScreenSize.height)) {
			onKeyPressed(-6);
		} else if (tools.Util.inRect(x, y, ScreenSize.width - 44, ScreenSize.height - 25,
				ScreenSize.width, ScreenSize.height)) {
			onKeyPressed(-7);
		}
	}

	/**
	 * Draws the main menu (logo, selection box, option images).
	 * 
	 * @param g the graphics context
	 */
	private final void paintMenu(Graphics g) {
		clearScreen(g, 0);

		if (GameConfig.wide) {
			g.drawImage(menuImages[0], 0, 0, 0);

			// Draws at the `iconX` left by the previous frame, because `iconX` is recomputed
			// further down.
			ImageDrawer.drawFrame(g, menuImages[3], animFrame, 40, 40, iconX, iconY);
		} else {
			g.drawImage(menuImages[0], ScreenSize.centerX, 20, Graphics.TOP | Graphics.HCENTER);
		}

		if (phase == 0) {
			// This centres the item image. The more-games strip is 65 px wide (offset 33) and the other
			// item strips are 44 px wide (offset 22).
			iconX = (ScreenSize.centerX - (selected == 1 ? 33 : 22));

			if (selected == 1) {
				// In phase 0 `cursor` drives the strip animation; phase -1 below passes
				// `countdown` in the same position, so the reveal steps 6 down to 0.
				ImageDrawer.drawRegion(g, moreGamesImage, cursor, 0, 65, 19, iconX, iconY);
			} else {
				ImageDrawer.drawRegion(g, menuImages[1], cursor, frameIndex[selected], 44, 22, iconX, iconY);
			}
		} else if (phase == -1) {
			iconX = (ScreenSize.centerX - (selected == 1 ? 33 : 22));

			if (selected == 1) {
				ImageDrawer.drawRegion(g, moreGamesImage, countdown, 0, 65, 19, iconX, iconY);
			} else {
				ImageDrawer.drawRegion(g, menuImages[1], countdown, frameIndex[selected], 44, 22, iconX, iconY);
			}
		} else if (phase == 1) {
			iconX = (ScreenSize.centerX - 22);

			// The 71x58 transition frame is shifted 15 px left and 14 px up so it surrounds the
			// 44x22 item.
			ImageDrawer.drawFrame(g, menuImages[2], step, 71, 58, iconX - 15, iconY - 14);
		}

		if (GameConfig.wide) {
			g.drawImage(menuImages[4], iconX + 4, iconY + 26, 0);
		}
	}

	/**
	 * Draws the soft-key icons.
	 * 
	 * @param g the graphics context
	 */
	private final void paintFooter(Graphics g) {
		// The main menu and exit pages draw their own labels. Other pages get the right icon
		// (frame 4), and the save page also gets frame 2 on the left; the help page gets frame 6
		// on the left only when it has more than one page.
		if (state == 6 || state == 8 || state == 4) {
			return;
		}

		if (state == 5) {
			ImageDrawer
					.drawFrame(g, uiImages[7], 2, 29, 15, 0, ScreenSize.height - 15);
		} else if (state == 3) {
			if (pageCount > 1) {
				ImageDrawer.drawFrame(g, uiImages[7], 6, 29, 15, 0, ScreenSize.height - 15);
			}
		}

		ImageDrawer.drawFrame(g, uiImages[7], 4, 29, 15, ScreenSize.width - 29, ScreenSize.height - 15);
	}

	private final void paintOptionInfo(Graphics g) {
		Image image = null;

		if (ui.game.GameCanvas.verifyChecksum1()) {
			return;
		}

		paintHeader(g);

		g.drawString(tools.GameStrings.toggleOptions[2], ScreenSize.centerX, 10,
				Graphics.TOP | Graphics.HCENTER);

		g.drawString(tools.GameStrings.menuItems[1], ScreenSize.centerX - 20,
				ScreenSize.centerY, Graphics.TOP | Graphics.RIGHT);
		// `toggleOptions[0]` is shown when sound is on and `[1]` when off; `[2]` is the page title
		// above.
		g.drawString(GameConfig.soundOn ? tools.GameStrings.toggleOptions[0] : tools.GameStrings.toggleOptions[1],
				ScreenSize.centerX + 35, ScreenSize.centerY,
				Graphics.TOP | Graphics.LEFT);

		ImageDrawer.drawFrame(g, uiImages[7], 2, 29, 15, 0, ScreenSize.height - 15);
	}

	private final void paintTextList(Graphics g) {
		paintHeader(g);

		if (lines != null) {
			// Element 0 is the title at y 8; the other lines start at 20 + i * lineHeight, and all
			// of them are drawn with no paging.
			g.drawString((String) lines.elementAt(0), ScreenSize.centerX,
					8, Graphics.TOP | Graphics.HCENTER);

			for (int i = 1; i < lines.size(); i++) {
				g.drawString((String) lines.elementAt(i), ScreenSize.centerX,
						20 + i * tools.Util.lineHeight, Graphics.TOP | Graphics.HCENTER);
			}
		}
	}

	private final void paintHeader(Graphics g) {
		clearScreen(g, 0);
		g.setColor(1986327);
		// Header bar inset 7 px on each side; the colour and font set after it are left for the
		// caller's `drawString`.
		g.fillRect(7, 7, ScreenSize.width - 14, tools.Util.headerHeight);
		g.setColor(14858596);
		g.setFont(Util.font);
	}

	private final void paintRecords(Graphics g) {
		g.setFont(Util.font);

		if (records[0][0] != -1) {
			// Slot 0 row at centerY - 37: three values at x offsets -60, -43 and -25 with frame 11
			// between them, then three at +8, +37 and +54 with frame 10 between. The digits are
			// 5x8 px.
			tools.Util.drawNumber(g, panelImage, ScreenSize.centerX - 60,
					ScreenSize.centerY - 37, 5, 8, tools.Util.digitCount(22), records[0][0], 1);

			ImageDrawer.drawFrame(g, panelImage, 11, 5, 8, ScreenSize.centerX - 60 + 11,
					ScreenSize.centerY - 37);

			tools.Util.drawNumber(g, panelImage, ScreenSize.centerX - 60 + 17,
					ScreenSize.centerY - 37, 5, 8, tools.Util.digitCount(22), records[0][1], 1);
			ImageDrawer.drawFrame(g, panelImage, 11, 5, 8, ScreenSize.centerX - 60 + 29,
					ScreenSize.centerY - 37);
			tools.Util.drawNumber(g, panelImage, ScreenSize.centerX - 60 + 35,
					ScreenSize.centerY - 37, 5, 8, tools.Util.digitCount(22), records[0][2], 1);

			tools.Util.drawNumber(g, panelImage, ScreenSize.centerX + 8, ScreenSize.centerY - 37,
					5, 8, tools.Util.digitCount(4444), records[0][3], 1);
			ImageDrawer.drawFrame(g, panelImage, 10, 5, 8, ScreenSize.centerX + 8 + 24,
					ScreenSize.centerY - 37);
			tools.Util.drawNumber(g, panelImage, ScreenSize.centerX + 8 + 29, ScreenSize.centerY - 37,
					5, 8, tools.Util.digitCount(22), records[0][4], 1);
			ImageDrawer.drawFrame(g, panelImage, 10, 5, 8, ScreenSize.centerX + 8 + 40,
					ScreenSize.centerY - 37);
			tools.Util.drawNumber(g, panelImage, ScreenSize.centerX + 8 + 46, ScreenSize.centerY - 37,
					5, 8, tools.Util.digitCount(22), records[0][5], 1);

			g.setColor(14858596);
			g.drawString("等级 " + levels[0], ScreenSize.centerX, ScreenSize.centerY - 67,
					Graphics.TOP | Graphics.HCENTER);
		}

		// Slot 1 uses the same layout at centerY, 37 px lower; its level label sits at centerY -
		// 29, inside its highlight bar.
		if (records[1][0] != -1) {
			tools.Util.drawNumber(g, panelImage, ScreenSize.centerX - 60,
					ScreenSize.centerY, 5, 8, tools.Util.digitCount(22), records[1][0], 1);
			ImageDrawer.drawFrame(g, panelImage, 11, 5, 8, ScreenSize.centerX - 60 + 11,
					ScreenSize.centerY);
			tools.Util.drawNumber(g, panelImage, ScreenSize.centerX - 60 + 17,
					ScreenSize.centerY, 5, 8, tools.Util.digitCount(22), records[1][1], 1);
			ImageDrawer.drawFrame(g, panelImage, 11, 5, 8, ScreenSize.centerX - 60 + 29,
					ScreenSize.centerY);
			tools.Util.drawNumber(g, panelImage, ScreenSize.centerX - 60 + 35,
					ScreenSize.centerY, 5, 8, tools.Util.digitCount(22), records[1][2], 1);

			tools.Util.drawNumber(g, panelImage, ScreenSize.centerX + 8, ScreenSize.centerY,
					5, 8, tools.Util.digitCount(4444), records[1][3], 1);
			ImageDrawer.drawFrame(g, panelImage, 10, 5, 8, ScreenSize.centerX + 8 + 24,
					ScreenSize.centerY);
			tools.Util.drawNumber(g, panelImage, ScreenSize.centerX + 8 + 29, ScreenSize.centerY,
					5, 8, tools.Util.digitCount(22), records[1][4], 1);
			ImageDrawer.drawFrame(g, panelImage, 10, 5, 8, ScreenSize.centerX + 8 + 40,
					ScreenSize.centerY);
			tools.Util.drawNumber(g, panelImage, ScreenSize.centerX + 8 + 46, ScreenSize.centerY,
					5, 8, tools.Util.digitCount(22), records[1][5], 1);

			g.setColor(14858596);
			g.drawString("等级 " + levels[1], ScreenSize.centerX, ScreenSize.centerY - 67 + 38,
					Graphics.TOP | Graphics.HCENTER);
		}

		g.setColor(14858596);

		// The corner label depends only on whether both slots are empty.
		g.drawString(records[0][0] == -1 && records[1][0] == -1 ? "无存档记录" : "读取界面",
				ScreenSize.centerX + 67, ScreenSize.centerY + 34, Graphics.BOTTOM | Graphics.RIGHT);
	}

	private static void clearScreen(Graphics g, int color) {
		g.setColor(color);
		g.fillRect(0, 0, ScreenSize.width, ScreenSize.height);
	}

	/**
	 * `loadItems` reads `selected`, so the help (3) and about (5) choices depend on `selected`
	 * already being set here.
	 */
	private final void selectItem() {
		switch (selected) {
		case 0:
			GameConfig.startMode = 1;

			canvas.switchScreen(2);
			break;
		case 1:
			canvas.exitGame();
			break;
		case 2:
			loadRecords();
			break;
		case 3:
			loadItems();
			state = 3;
			break;
		case 4:
			state = 2;
			break;
		case 5:
			loadItems();
			state = 7;
			break;
		case 6:
			state = 4;
		}
	}

	private final void loadRecords() {
		SaveStore store = new SaveStore();

		// The store stays open across both reads; only its `slot` field changes before the second
		// `readStats`.
		store.open(0);

		int[][] data = store.readStats();

		// A null result leaves that slot's earlier values, which are -1 by default, so it shows as
		// empty.
		if (data != null) {
			levels[0] = data[1][0];
			slotHp[0] = data[0][3];
			records[0] = data[2];
		}

		store.slot = 1;
		data = store.readStats();

		if (data != null) {
			levels[1] = data[1][0];
			slotHp[1] = data[0][3];
			records[1] = data[2];
		}

		store.close();

		panelImage = Util.loadImage("/ui/2.png");
		tileImage = Util.loadImage("/ui/6.png");

		// The save page draws from images loaded just above.
		state = 5;
	}

	/**
	 * Handles key input on the option/sound screen.
	 * 
	 * @param key the key code
	 */
	private final void handleOptionKey(int key) {
		switch (tools.InputMapper.mapKey(key)) {
		case -5:
		case -6:
			// The toggle starts or stops the shared music at once, so the change is heard on this
			// page.
			GameConfig.soundOn = !GameConfig.soundOn;

			if (GameConfig.soundOn) {
				GameConfig.music.play();
			} else {
				GameConfig.music.stop();
			}
			break;
		case -7:
			showMain();
			break;
		}
	}

	private final void handleListKey(int key) {
		Image image = null;

		if (ui.game.GameCanvas.verifyChecksum0()) {
			return;
		}

		switch (tools.InputMapper.mapKey(key)) {
		// Leaving resets tab and page and drops the wrapped lines.
		case -7:
			tabIndex = 0;
			pageIndex = 0;
			pageCount = 1;

			showMain();
			lines = null;

			System.gc();
			break;
		case -3:
			tabIndex--;

			// Tabs wrap across `helpTitles`. Tabs 0 to 2 reload text, and `loadItems` then
			// recomputes `pageCount`; tab 3 fixes two pages and keeps the current lines.
			tabIndex = tabIndex < 0 ? tools.GameStrings.helpTitles.length - 1 : tabIndex;

			pageIndex = 0;

			if (tabIndex <= 2) {
				pageCount = 1;
				loadItems();
			} else if (tabIndex == 3) {
				pageCount = 2;
			}
			break;
		case -4:
			tabIndex++;

			tabIndex = tabIndex > tools.GameStrings.helpTitles.length - 1 ? 0 : tabIndex;

			pageIndex = 0;

			if (tabIndex <= 2) {
				pageCount = 1;
				loadItems();
			} else if (tabIndex == 3) {
				pageCount = 2;
			}
			break;
		case -5:
		case -6:
			pageIndex++;

			// Pages wrap: with two pages, index 1 plus 1 gives 2, which is more than 1, so it
			// returns to 0.
			pageIndex = pageIndex > pageCount - 1 ? 0 : pageIndex;
			break;
		}
	}

	private final void handleTextKey(int key) {
		switch (tools.InputMapper.mapKey(key)) {
		// Only back has an effect; confirm is ignored on the about page.
		case -7:
			showMain();
			break;
		case -5:
			break;
		}
	}

	private final void showMain() {
		// Resetting `tick` restarts the main-menu cursor cycle; `phase` is left as it was.
		tick = 0;
		state = 6;
	}

	private static int quotient(int dividend, int divisor) {
		return dividend / divisor;
	}

	private final void initLayout() {
		tick = 0;
		selected = 0;
		tabIndex = 0;
		animFrame = 0;
		step = 0;
		cursor = 0;
		countdown = 6;
		// Starts idle (phase 0), unlike the field's default of -1, so the first menu frame skips
		// the reveal.
		phase = 0;

		// Wide layouts use a fixed row; others place the item 58 px above the bottom.
		iconY = GameConfig.wide ? 169 : ScreenSize.height - 58;

		// Size classes outside 0 to 3 keep the previous tile-map offset.
		switch (GameConfig.sizeClass) {
		case 0:
			markX = 32;
			markY = 56;
			break;
		case 1:
			markX = 0;
			markY = 0;
			break;
		case 2:
			markX = 0;
			markY = 0;
			break;
		case 3:
			markX = 16;
			markY = 0;
			break;
		}
	}

	private final void loadMenuImages() {
		if (GameConfig.wide) {
			// Only the wide layout loads the extra animated frame (index 3) and the under-item
			// image (index 4).
			menuImages = new Image[5];
			menuImages[3] = tools.Util.loadImage("/menu/3.png");
			menuImages[4] = tools.Util.loadImage("/menu/2.png");
		} else {
			menuImages = new Image[3];
		}

		menuImages[0] = tools.Util.loadImage("/menu/back.png");
		menuImages[1] = tools.Util.loadImage("/menu/1.png");
		menuImages[2] = tools.Util.loadImage("/menu/4.png");
		moreGamesImage = tools.Util.loadImage("/menu/mg.png");
		exitImage = tools.Util.loadImage("/menu/exit.png");
	}

	private final void loadUiImages() {
		uiImages = new Image[8];
		uiImages[0] = tools.Util.loadImage("/ui/1.png");
		uiImages[1] = tools.Util.loadImage("/ui/333.png");
		uiImages[2] = tools.Util.loadImage("/ui/head_2.png");
		uiImages[3] = tools.Util.loadImage("/ui/444.png");
		uiImages[4] = tools.Util.loadImage("/ui/20.png");
		uiImages[5] = tools.Util.loadImage("/ui/21.png");
		uiImages[6] = tools.Util.loadImage("/ui/55.png");
		// Sprite sheet of 29x15 soft-key frames used by `paintFooter` and `paintOptionInfo`; it is
		// also passed to `BoardView`.
		uiImages[7] = tools.Util.loadImage("/ui/12.png");
	}

	private final void layoutLines(int type) {
		marginX = 10;
		titleY = (tools.Util.lineHeight * 2) + 7;
		itemWidth = ScreenSize.width - 20;
		// Leaves a 14 px margin plus three text lines; with height 320 and lineHeight 16 this
		// gives 258, so type 0 fits 16 lines per page, and `titleY` is 39.
		listBottom = (ScreenSize.height - 14) - tools.Util.lineHeight * 3;

		switch (type) {
		case 0:
			linesPerPage = quotient(listBottom, tools.Util.lineHeight);
		}
	}

	private final void loadItems() {
		// The old vector is dropped and collected before a new one is built, which lowers peak
		// memory.
		lines = null;

		System.gc();

		lines = new Vector();

		layoutLines(0);

		// Help tab 0 wraps every help text but the last two, tab 1 the second-to-last and tab 2
		// the last; any other `selected` value leaves the vector empty.
		if (selected == 3) {
			switch (tabIndex) {
			case 0:
				for (int i = 0; i < tools.GameStrings.helpTexts.length - 2; i++) {
					tools.Util.wrapText(lines, tools.GameStrings.helpTexts[i], itemWidth, 0);
				}
				break;

			case 1:
				tools.Util.wrapText(lines, tools.GameStrings.helpTexts[tools.GameStrings.helpTexts.length - 2],
						itemWidth, 0);
				break;

			case 2:
				tools.Util.wrapText(lines, tools.GameStrings.helpTexts[tools.GameStrings.helpTexts.length - 1],
						itemWidth, 0);
				break;
			}
		} else if (selected == 5) {
			for (int i = 0; i < tools.GameStrings.aboutTexts.length; i++) {
				tools.Util.wrapText(lines, tools.GameStrings.aboutTexts[i], itemWidth, 0);
			}
		}

		// Recomputed from the wrapped line count, which overrides any `pageCount` set before the
		// call.
		pageCount = tools.Util.countPages(lines.size(), linesPerPage);
	}

	/** {@inheritDoc} */
	public final void onKeyReleased(int keyCode) {
	}

	public final void release() {
		lines = null;

		System.gc();

		// Music is closed only when a save is being restored; otherwise it keeps playing after the
		// menu is released.
		if (GameConfig.restoring && GameConfig.music != null) {
			GameConfig.music.stop();
			GameConfig.music.close();

			GameConfig.music = null;
		}

		releaseUiImages();

		if (menuImages != null) {
			for (int i = 0; i < menuImages.length; i++) {
				menuImages[i] = null;
			}

			menuImages = null;
		}

		System.gc();
	}

	private void releaseUiImages() {
		if (uiImages != null) {
			for (int i = 0; i < uiImages.length; i++) {
				uiImages[i] = null;
			}

			uiImages = null;
		}

		exitImage = null;
		moreGamesImage = null;

		System.gc();
	}

	public final boolean initScene() {
		// `loadStep` advances by one per call, and each call does one piece of work. Steps 0 and 4
		// do nothing, and step 7 returns true without advancing, so later calls keep returning
		// true.
		switch (loadStep) {
		case 1:
			loadMenuImages();
			break;
		case 2:
			initLayout();
			break;
		case 3:
			loadUiImages();
			break;
		case 5:
			board = new BoardView();

			// Music is created only when the sound prompt is not skipped, and it plays at once if
			// sound is on.
			if (!GameConfig.skipSoundPrompt) {
				GameConfig.music = null;
				GameConfig.music = new tools.Music("/sound/menu.mid", 0, -1);

				if (GameConfig.soundOn) {
					GameConfig.music.play();
				}
			}
			break;
		case 6:
			// Both branches open the main menu; the return flag is cleared, and otherwise
			// `subState` is reset.
			if (GameConfig.returnToMenu) {
				GameConfig.returnToMenu = false;

				state = 6;
			} else {
				subState = 0;
				state = 6;
			}
			break;
		case 7:
			return true;
		}

		loadStep++;

		return false;
	}
}

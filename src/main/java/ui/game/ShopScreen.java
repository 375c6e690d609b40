/*
 * Runs an in-game shop: it builds a grid of item cells sized to the screen width and moves a
 * cursor over it with the direction keys. It shows the selected item's name, price and wrapped
 * description, flipping description pages on a timer in tick. Buying goes through a confirm prompt
 * that checks ownership and gold before granting the item. Setup runs loadImages, layout and
 * loadItemInfo in that order, either all at once in initialize or one per call in initScene.
 * render draws from the layout fields and dialogState, which onKeyPressed changes; onKeyPressed
 * and tick share the frames counter.
 */
package ui.game;

import elements.GameProgress;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import abcd.GameCanvas;
import abcd.GameConfig;
import dialog.DialogState;
import tools.ImageDrawer;
import tools.InputMapper;
import tools.ScreenSize;
import tools.Util;
import ui.Screen;

public final class ShopScreen extends Screen {

    public GameScreen2 owner = null;
    public Image[] images = null;
    /**
     * Lines of descriptionText as wrapped by Util.wrapText; drawDescription shows iDescLineNum of
     * them per page.
     */
    public Vector descriptionLines = null;
    public String descriptionText = null;
    /**
     * Linear cell index in a grid of cols columns: the row is selectIdx / cols and the column is
     * selectIdx % cols.
     */
    public int selectIdx = 0;
    /**
     * Shared frame counter: tick uses it to flip description pages every 20 frames, and each
     * accepted key press resets it to 0, which also restarts that page timer.
     */
    public int frames = 0;
    /**
     * Current description page, kept in 0..pageMax-1 by tick.
     */
    public int page = 0;
    public int pageMax = 1;
    /**
     * Counts render calls while a result message is shown; onKeyPressed sets it to 1 when such a
     * message opens.
     */
    private int iMessageTimer = 0;
    /**
     * Rows scrolled off the top on 176 and 208 pixel widths, kept at 0 or 1 by moveSelection.
     */
    private int scrollRow = 0;
    /**
     * Visible row of the cursor on 176 and 208 pixel widths, 0 or 1; drawCursor uses it instead of
     * selectIdx / cols.
     */
    private int iSelectRow = 0;
    private int iPropertyPanelBottom = 0;
    private int gridOriginX = 0;
    private int barX = 0;
    private int titleY = 0;
    private int descPanelX = 0;
    private int gridOriginY = 0;
    private int nameBarY = 0;
    private int descPanelY = 0;
    private int cols = 10;
    /**
     * Visible cell rows: layout sets 2 or 4 by screen height, or leaves 5.
     */
    private int iCellRowNum = 5;
    /**
     * Lines per description page; 0 until layout sets it to 2, and loadItemInfo divides by it, so
     * layout must run first.
     */
    private int iDescLineNum = 0;
    private int panelWidth = 0;
    private int panelHeight = 0;
    private int textTopMargin = 0;
    /**
     * 0 browsing, 1 buy prompt, 2 not enough gold, 3 already owned, 4 bought.
     */
    private int dialogState = 0;
    /** 销售区域 */
    private int[][] sellCell = null;
    /**
     * After layout this is always three rows of cols cells: 18, 24 or 30.
     */
    private int cellCount = 18;

    /**
     * Only the owner is kept; images and layout are built later by initialize or initScene.
     */
    public ShopScreen(GameCanvas canvas, GameScreen2 owner) { this.owner = owner; }

    /**
     * loadItemInfo needs panelWidth and iDescLineNum from layout, and layout needs the owner's HUD
     * images, so this order must hold.
     */
    public final void initialize() {
        loadImages();
        layout();
        loadItemInfo(selectIdx);
    }

    private final void loadImages() {
        images = new Image[6];
        images[0] = Util.loadImage("/ui/22.png");
        images[1] = Util.loadImage("/pro/pro_he16.png");
        images[2] = Util.loadImage("/pro/wea_he16.png");
        images[3] = Util.loadImage("/ui/5.png");
        images[4] = Util.loadImage("/ui/cha.png");
        images[5] = Util.loadImage("/ui/21.png");
    }

    /**
     * Does one load step per call so loading can be spread over frames, and returns true only once
     * the step counter reaches 7.
     */
    public final boolean initScene() {
        Object marker = null;
        // When verifyChecksum0 returns true, the step counter is not advanced, so every call keeps
        // returning false.
        if (ui.game.GameCanvas.verifyChecksum0()) return false;
        switch (loadStep) {
            case 1:
                loadImages();
                break;
            case 2:
                layout();
                break;
            case 3:
                loadItemInfo(selectIdx);
                break;
            // Steps 4 to 6 do nothing but advance the counter.
            case 7:
                return true;
        }
        ++loadStep;
        return false;
    }

    public final void tick() {
        // Pages advance only at multiples of 20 after the first 5 frames; with pageMax 3, page
        // goes 0, then 1 at frame 20, 2 at 40, and back to 0 at 60.
        if (frames > 5 && frames % 20 == 0)
            page = ++page > pageMax - 1 ? 0 : page;
        // Wraps the counter so it never overflows.
        if (++frames > 100000) frames = 0;
    }

    /**
     * Later draws paint over earlier ones: the side masks cover grid rows scrolled out of view,
     * and the cursor and message boxes come last so they stay on top.
     */
    public final void render(Graphics g) {
        g.setColor(GameConfig.colors[6]);
        g.fillRect(0, 0, ScreenSize.width, ScreenSize.height);
        drawGrid(g);
        drawOwnedItems(g);
        drawSideMasks(g);
        drawButtons(g);
        drawGridFrame(g);
        drawPageArrow(g);
        drawInfoPanels(g);
        drawDescription(g);
        drawCursor(g);
        switch (dialogState) {
            case 1:
                Util.drawMessageBox(g, "是否购买", ScreenSize.centerX, ScreenSize.centerY, 13874758, 16777134, 0, 16776960, 0, 0);
                break;
            case 2:
                Util.drawMessageBox(g, "金额不足", ScreenSize.centerX, ScreenSize.centerY, 13874758, 16777134, 0, 16776960, 0, 0);
                // The timer starts at 1, so "not enough gold" shows for 15 render calls before
                // returning to browsing.
                if(++iMessageTimer > 15) {
                    dialogState = 0;
                    iMessageTimer = 0;
                }
                break;
            case 3:
                Util.drawMessageBox(g, "已经拥有该物品", ScreenSize.centerX, ScreenSize.centerY, 13874758, 16777134, 0, 16776960, 0, 0);
                // Stays for 10 render calls; states 2 to 4 also close early on key -7 or -5.
                if(++iMessageTimer > 10) {
                    dialogState = 0;
                    iMessageTimer = 0;
                }
                break;
            case 4:
                Util.drawMessageBox(g, "购买成功", ScreenSize.centerX, ScreenSize.centerY, 13874758, 16777134, 0, 16776960, 0, 0);
                if(++iMessageTimer > 10) {
                    dialogState = 0;
                    iMessageTimer = 0;
                }
                break;
        }
    }

    public final void onKeyPressed(int keyCode) {
        // Debounce: presses that come fewer than 3 frames after the last accepted one are dropped.
        int key = InputMapper.mapKey(keyCode);
        if(frames < 3) return;
        frames = 0;

        if(dialogState == 0) {
            switch (key) {
                // Direction keys: -1 up, -2 down, -3 left, -4 right, as handled in moveSelection.
                case -1:
                case -2:
                case -3:
                case -4:
                    moveSelection(key);
                    break;
                // Opens the buy prompt only on a cell that holds an item.
                case -6:
                case -5:
                    if (getItemAt(selectIdx) != -1)
                        dialogState = 1;
                    break;
                // Exit: clears shop state, marks the stage's event script dismissed, flags the
                // dialog for refresh, advances the script and sets gameStage to 0, returning
                // control to the stage.
                case -7:
                    frames = 0;
                    GameScreen2.frameCounter = 0;
                    selectIdx = 0;
                    dialogState = 0;
                    iMessageTimer = 0;
                    owner.stageScene.eventScript.dismissed = true;
                    DialogState.needsRefresh = true;
                    owner.stageScene.eventScript.advance();
                    GameScreen2.gameStage = 0;
                    return;
                default:
                    break;
            }

            // After a move onto an item cell, the description restarts at page 0 for the new item;
            // the -5 and -7 keys are left out so confirming keeps the current page.
            if(getItemAt(selectIdx) != -1 && key != -5 && key != -7) {
                page = 0;
                loadItemInfo(selectIdx);
            }
        } else if(dialogState == 1) {
            switch (key) {
                case -7:
                    dialogState = 0;
                    break;
                case -5:
                case -6:
                    // Checks run in order: already owned gives state 3, then a price above
                    // GameProgress.gold gives state 2; otherwise the item from shopPrices[0] is
                    // granted and its price from shopPrices[1] is taken from gold.
                    if (GameScreen2.config.isAvailable(getItemAt(selectIdx))) {
                        dialogState = 3;
                        iMessageTimer = 1;
                    } else  if (GameProgress.gold < GameScreen2.config.shopPrices[1][getItemSlot(selectIdx)]) {
                        dialogState = 2;
                        iMessageTimer = 1;
                    } else if(!GameScreen2.config.isAvailable(getItemAt(selectIdx))) {
                        GameProgress.assignItem(GameScreen2.config.shopPrices[0][getItemSlot(selectIdx)], 1);
                        GameProgress.gold -= GameScreen2.config.shopPrices[1][getItemSlot(selectIdx)];
                        iMessageTimer = 1;
                        dialogState = 4;
                    }
                    break;
            }
        } else if(dialogState == 2 || dialogState == 3|| dialogState == 4) {
            switch (key) {
                case -7:
                case -5:
                    dialogState = 0;
                    break;
            }
        }
    }

    public final void onKeyReleased(int keyCode) {

    }

    public final void onPointerPressed(int xPos, int yPos) {

    }

    /**
     * Moves selectIdx in the grid with wrap-around and, on 176 and 208 widths, keeps the two-row
     * scroll window (scrollRow plus iSelectRow) in step.
     */
    private final void moveSelection(int key) {
        int row;
        // Left wraps within the row: with cols 6 and selectIdx 6 (start of row 1), it becomes 12
        // and then 11, the end of that row.
        if(key == -3) {
            row = selectIdx / cols;
            selectIdx = selectIdx <= row * cols ? (row + 1) * cols : selectIdx;
            --selectIdx;
        } else if(key == -4) {
            row = selectIdx / cols;
            // Right wraps within the row: with cols 6 and selectIdx 11, it becomes 5 and then 6.
            selectIdx = selectIdx >=  (row + 1) * cols - 1 ? row * cols - 1 : selectIdx;
            ++selectIdx;
        } else if(key == -1) {
            // Up from row 0 jumps to row 2 of the three rows: with cols 6, index 3 becomes 15.
            selectIdx = selectIdx - cols >= 0 ? selectIdx - cols : selectIdx + cols * 2;
            if(ScreenSize.width == 176 || ScreenSize.width == 208) {
                // Wrapping from row 0 to row 2 shows the lower two rows with the cursor on the
                // second; otherwise it scrolls up when the cursor is on the top visible row, or
                // else moves the cursor up.
                if(iSelectRow == 0 && scrollRow == 0) {
                    iSelectRow = 1;
                    scrollRow = 1;
                } else if(iSelectRow == 0 && scrollRow > 0) {
                    --scrollRow;
                } else if(iSelectRow > 0) {
                    --iSelectRow;
                }
            }
        } else if(key == -2) {
            // Down from the last row wraps to row 0: with cols 6 and cellCount 18, index 14 would
            // be 20, so it becomes 2.
            selectIdx = selectIdx + cols < cellCount ? selectIdx + cols : selectIdx - cols * 2;
            if(ScreenSize.width == 176 || ScreenSize.width == 208) {
                // Mirrors the up case: wrapping back to row 0 resets both scroll values, otherwise
                // it scrolls or moves the cursor down.
                if(iSelectRow == 1 && scrollRow == 1) {
                    iSelectRow = 0;
                    scrollRow = 0;
                } else if(iSelectRow == 1 && scrollRow < 1) {
                    ++scrollRow;
                } else if(iSelectRow < 1) {
                    ++iSelectRow;
                }
            }
        }
        System.out.println("iSelectIndex: " + selectIdx);
    }

    /**
     * Tiles the border from regions of images[0] along the top edge (y 0), the bottom edge
     * (iPropertyPanelBottom) and both side edges, then draws the four corners last over the edge
     * pieces.
     */
    private void drawButtons(Graphics g) {
        //左右横按钮
        ImageDrawer.drawRegion(g, images[0], 0, 2, 48, 16, 16, 0);
        ImageDrawer.drawRegion(g, images[0], 0, 3, 64, 16, 64, 0);
        ImageDrawer.drawRegion(g, images[0], 0, 2, 48, 16, 128, 0);
        ImageDrawer.drawRegion(g, images[0], 0, 3, 64, 16, 176, 0);
        ImageDrawer.drawRegion(g, images[0], 0, 2, 48, 16, 16, iPropertyPanelBottom);
        ImageDrawer.drawRegion(g, images[0], 0, 3, 64, 16, 64, iPropertyPanelBottom);
        ImageDrawer.drawRegion(g, images[0], 0, 2, 48, 16, 128, iPropertyPanelBottom);
        ImageDrawer.drawRegion(g, images[0], 0, 3, 64, 16, 176, iPropertyPanelBottom);
        //左边 上下竖按钮
        ImageDrawer.drawRegion(g, images[0], 2, 0, 16, 32, 0, 16);
        ImageDrawer.drawRegion(g, images[0], 3, 0, 16, 48, 0, 48);
        ImageDrawer.drawRegion(g, images[0], 2, 0, 16, 32, 0, 96);
        ImageDrawer.drawRegion(g, images[0], 3, 0, 16, 48, 0, 128);
        ImageDrawer.drawRegion(g, images[0], 2, 0, 16, 32, 0, 176);
        ImageDrawer.drawRegion(g, images[0], 3, 0, 16, 48, 0, 208);
        //右边 上下竖按钮
        ImageDrawer.drawRegion(g, images[0], 2, 0, 16, 32, ScreenSize.width - 16, 16);
        ImageDrawer.drawRegion(g, images[0], 3, 0, 16, 48, ScreenSize.width - 16, 48);
        ImageDrawer.drawRegion(g, images[0], 2, 0, 16, 32, ScreenSize.width - 16, 96);
        ImageDrawer.drawRegion(g, images[0], 3, 0, 16, 48, ScreenSize.width - 16, 128);
        ImageDrawer.drawRegion(g, images[0], 2, 0, 16, 32, ScreenSize.width - 16, 176);
        ImageDrawer.drawRegion(g, images[0], 3, 0, 16, 48, ScreenSize.width - 16, 208);
        //四角按钮
        ImageDrawer.drawRegion(g, images[0], 0, 0, 16, 16, 0, 0);
        ImageDrawer.drawRegion(g, images[0], 1, 0, 16, 16, ScreenSize.width - 16, 0);
        ImageDrawer.drawRegion(g, images[0], 0, 1, 16, 16, 0, iPropertyPanelBottom);
        ImageDrawer.drawRegion(g, images[0], 1, 1, 16, 16, ScreenSize.width - 16, iPropertyPanelBottom);
    }

    private final void drawPageArrow(Graphics g) {
        // The gold value is right-aligned near the right edge, below the last visible cell row.
        int goldX = ScreenSize.width - 40;
        g.setClip(goldX - 42 - 25, gridOriginY + (iCellRowNum - 1) * 18 + 4, 23, 15);
        // The image is placed 74 pixels above the 23x15 clip, so only a lower part of images[5]
        // shows.
        g.drawImage(images[5], goldX - 42 - 25, gridOriginY + (iCellRowNum - 1) * 18 + -70, 20);
        g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
        Util.drawNumber(g, owner.hud.images[2], 6, 7, goldX, gridOriginY + iCellRowNum * 18, GameProgress.gold);
    }

    /**
     * Draws the title bar with a 52 pixel wide crop of images[3] centred on screen, then a double
     * outline around the grid.
     */
    private final void drawGridFrame(Graphics g) {
        g.setColor(GameConfig.colors[9]);
        g.fillRect(barX, titleY, ScreenSize.width - 96, 15);
        g.setColor(GameConfig.colors[7]);
        g.drawRect(barX, titleY, ScreenSize.width - 96, 15);
        g.setColor(GameConfig.colors[8]);
        g.drawRect(barX + 1, titleY + 1, ScreenSize.width - 96 - 2, 13);
        g.setClip(ScreenSize.centerX - 26, titleY + 1, 52, 13);
        g.drawImage(images[3], ScreenSize.centerX - 26 - 39, titleY + 1, 20);
        g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
        // With two visible rows the outline follows gridOriginX and the taller fill size used by
        // drawGrid; otherwise it starts at descPanelX.
        if(iCellRowNum == 2) {
            g.setColor(GameConfig.colors[7]);
            g.drawRect(gridOriginX, gridOriginY, cols * 18 + 4, iCellRowNum * 19 + 2);
            g.setColor(GameConfig.colors[8]);
            g.drawRect(gridOriginX + 1, gridOriginY + 1, cols * 18 + 2, iCellRowNum * 19);
        } else {
            g.setColor(GameConfig.colors[7]);
            g.drawRect(descPanelX, gridOriginY, cols * 18 + 4, iCellRowNum * 19);
            g.setColor(GameConfig.colors[8]);
            g.drawRect(descPanelX + 1, gridOriginY + 1, cols * 18 + 2, iCellRowNum * 19 - 2);
        }

    }

    /**
     * Draws the item name bar, one line high, and the description panel below it, each filled and
     * given a double outline.
     */
    private final void drawInfoPanels(Graphics g) {
        g.setColor(GameConfig.colors[9]);
        g.fillRect(barX, nameBarY, ScreenSize.width - 96, Util.lineHeight + 2);
        g.setColor(GameConfig.colors[7]);
        g.drawRect(barX, nameBarY, ScreenSize.width - 96, Util.lineHeight + 2);
        g.setColor(GameConfig.colors[8]);
        g.drawRect(barX + 1, nameBarY + 1, ScreenSize.width - 96 - 2, Util.lineHeight);
        g.setColor(GameConfig.colors[9]);
        g.fillRect(descPanelX, descPanelY, panelWidth, panelHeight);
        g.setColor(GameConfig.colors[7]);
        g.drawRect(descPanelX, descPanelY, panelWidth, panelHeight);
        g.setColor(GameConfig.colors[8]);
        g.drawRect(descPanelX + 1, descPanelY + 1, panelWidth - 2, panelHeight - 2);
    }

    private final void drawSideMasks(Graphics g) {
        Object marker = null;
        if(ui.game.GameCanvas.verifyChecksum1()) return;

        // On 176 and 208 widths the grid can scroll, so everything outside the grid rectangle is
        // repainted with the background colour to hide cells and owned marks drawn above or below
        // it.
        if(ScreenSize.width == 176 || ScreenSize.width == 208) {
            int maskBottom = gridOriginY + iCellRowNum * 19 + 2;
            int maskRight = gridOriginX + cols * 18 + 4;
            g.setColor(GameConfig.colors[6]);
            g.fillRect(0, 0, ScreenSize.width, gridOriginY);
            g.fillRect(0, maskBottom, ScreenSize.width, ScreenSize.height - maskBottom);
            g.fillRect(0, 0, gridOriginX, ScreenSize.height);
            g.fillRect(maskRight, 0, ScreenSize.width - maskRight, ScreenSize.height);
        }
    }

    /**
     * Draws a white 18x18 cursor rectangle; no cursor is drawn for widths other than 176, 208 and
     * 240.
     */
    private final void drawCursor(Graphics g) {
        int cursorX = gridOriginX + 2;
        int cursorY = gridOriginY + 2;
        g.setColor(-1);
        if(ScreenSize.width == 176 || ScreenSize.width == 208) {
            g.drawRect(cursorX + selectIdx % cols * 18, cursorY + iSelectRow * 18, 18, 18);
        } else if(ScreenSize.width == 240) {
            g.drawRect(cursorX + selectIdx % cols * 18, cursorY + selectIdx / cols * 18, 18, 18);
        }

    }

    /**
     * Draws images[4] over each shop item that GameScreen2.config.isAvailable reports for its item
     * id.
     */
    private final void drawOwnedItems(Graphics g) {
        Object marker = null;
        if(ui.game.GameCanvas.verifyChecksum0()) return;
        int rowTop = gridOriginY + 2;

        for(int i = 0; i < GameScreen2.config.shopPrices[0].length; ++i) {
            if(GameScreen2.config.isAvailable(GameScreen2.config.shopPrices[0][i])) {
                // Items fill two columns per row, except the last, which is placed in the third
                // column (x + 36) at row i / 3; with 7 items, index 6 goes to row 2, column 2.
                if(i == GameScreen2.config.shopPrices[0].length - 1) {
                    if(ScreenSize.width == 176 || ScreenSize.width == 208) {
                        g.drawImage(images[4], gridOriginX + 2 + 36, rowTop + i / 3 * 18 - scrollRow * 18, 20);
                    } else {
                        g.drawImage(images[4], gridOriginX + 2 + 36, rowTop + i / 3 * 18, 20);
                    }
                } else if(ScreenSize.width == 176 || ScreenSize.width == 208) {
                    g.drawImage(images[4], gridOriginX + 2 + i % 2 * 18, rowTop + i / 2 * 18 - scrollRow * 18, 20);
                } else {
                    g.drawImage(images[4], gridOriginX + 2 + i % 2 * 18, rowTop + i / 2 * 18, 20);
                }
            }
        }

    }

    /**
     * Fills the grid background and draws an icon in every cell that holds an item, offsetting by
     * scrollRow rows on scrolling layouts.
     */
    private final void drawGrid(Graphics g) {
        int row, col, cellX;
        Object marker = null;
        if(ui.game.GameCanvas.verifyChecksum1()) return;
        g.setColor(GameConfig.colors[9]);
        g.fillRect(gridOriginX, gridOriginY, cols * 18 + 4, iCellRowNum * 19 + 2);

        for(int i = 0; i < cellCount; ++i) {
            row = i / cols;
            col = i % cols;
            cellX = gridOriginX + 2 + col * 18;
            int cellY = gridOriginY + 2 + row * 18;
            // this cell index depends on the screen width
            int stn = 0;
            // stn is 2 * cols + 2 for each width, i.e. row 2, column 2, the cell holding item 62;
            // it gets its own region of images[1].
            if(ScreenSize.width == 176) stn = 14;
            else if(ScreenSize.width == 208) stn = 18;
            else if(ScreenSize.width == 240) stn = 22;
            if(i == stn) {
                ImageDrawer.drawRegion(g, images[1], 5, 1, 18, 18, cellX, cellY - scrollRow * 18);
            } else if(sellCell[row][col] != -1) {
                // images[2] is drawn once at a fixed origin one cell to the left, so the clip at
                // row r, column c shows the strip's part at x (c + 1) * 18, y r * 18.
                g.setClip(cellX, cellY - scrollRow * 18, 18, 18);
                g.drawImage(images[2], gridOriginX + 2 - 18, gridOriginY + 2 - scrollRow * 18, 20);
                g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
            }
        }

    }

    /**
     * Draws the selected item's name centred in the name bar, then the current page of wrapped
     * description lines in the panel.
     */
    private final void drawDescription(Graphics g) {
        if(getItemAt(selectIdx) == -1) return;
        g.setColor(14858596);
        g.setFont(Util.font);
        if(selectIdx >= 0 && selectIdx <= 2 - 1) {
            // Name index uses the same cell-to-slot mapping as getItemSlot, giving 0..6 over the
            // seven item cells.
            g.drawString(GameScreen2.config.equippableNames[selectIdx], ScreenSize.centerX, nameBarY + 2, 17);
        } else if(selectIdx >= cols && selectIdx <= cols + 2 - 1) {
            g.drawString(GameScreen2.config.equippableNames[selectIdx - (cols - 2)], ScreenSize.centerX, nameBarY + 2, 17);
        } else if(selectIdx >= cols * 2 && selectIdx <= cols * 2 + 3 - 1) {
            g.drawString(GameScreen2.config.equippableNames[selectIdx - (cols * 2 - 4)], ScreenSize.centerX, nameBarY + 2, 17);
        }

        int xPos = descPanelX + 4;
        int textY = descPanelY + textTopMargin;
        int i;
        if(descriptionLines != null) {
            g.setColor(14858596);
            // Clips to iDescLineNum lines; each page shifts the text up by one page height, so
            // only that page's lines fall inside the clip.
            g.setClip(xPos, textY, panelWidth - 2, Util.lineHeight * iDescLineNum);

            for(i = 0; i < descriptionLines.size(); ++i) {
                 g.drawString((String)descriptionLines.elementAt(i), xPos, textY + 1 + i * Util.lineHeight
                         - page * Util.lineHeight * iDescLineNum, 20);
            }

            g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
        }

    }

    /**
     * Item cells are fixed: two in row 0, two in row 1 and three in row 2; any other index returns
     * -1, the empty value buildGrid fills with.
     */
    private int getItemAt(int index) {
        if(index >= 0 && index <= 2 - 1) {
            return sellCell[0][index];
        } else if(index >= cols && index <= cols + 2 - 1) {
            return sellCell[1][index - cols];
        } else {
            return index >= cols * 2 && index <= cols * 2 + 3 - 1 ? sellCell[2][index - cols * 2] : -1;
        }
    }

    /**
     * Maps an item cell to slots 0..6 for the config arrays: with cols 6, index 6 gives 2 and
     * index 12 gives 12 - 8 = 4; empty cells give -1.
     */
    private int getItemSlot(int selectIdx) {
        int offset = cols - 2;
        if(selectIdx >= 0 && selectIdx <= 2 - 1) {
            return selectIdx;
        } else if(selectIdx >= cols && selectIdx <= cols + 2 - 1) {
            return selectIdx - offset;
        } else {
            return selectIdx >= cols * 2 && selectIdx <= cols * 2 + 3 - 1 ? selectIdx - offset * 2 : -1;
        }
    }

    /**
     * Creates total / cols rows (3 for each layout width) and marks every cell empty with -1
     * before placing the seven fixed item ids.
     */
    private final void buildGrid(int total) {
        sellCell = new int[total / cols][cols];

        int col;
        for(int row = 0; row < sellCell.length; ++row) {
            for(col = 0; col < sellCell[0].length; ++col) {
                sellCell[row][col] = -1;
            }
        }

        sellCell[0][0] = 13;
        sellCell[0][1] = 14;
        sellCell[1][0] = 17;
        sellCell[1][1] = 18;
        sellCell[2][0] = 21;
        sellCell[2][1] = 22;
        sellCell[2][2] = 62;
    }

    /**
     * Sets grid size and panel positions from the screen size; it reads the owner's HUD images, so
     * the owner must be set and its HUD loaded.
     */
    private final void layout() {
        // Subtraction binds before >>, so this is (width - (width - 48)) >> 1, which is 24 for any
        // width; barX below works out to 48 and the 176 width grid x to 32 the same way.
        descPanelX = ScreenSize.width - (ScreenSize.width - 48) >> 1;
        gridOriginX = descPanelX;
        if(ScreenSize.width == 176) {
            gridOriginX = ScreenSize.width - (ScreenSize.width - 64) >> 1;
            cols = 6;
            cellCount = 18;
        } else if(ScreenSize.width == 208) {
            cols = 8;
            cellCount = 24;
        } else if(ScreenSize.width == 240) {
            cols = 10;
            cellCount = 30;
        }

        buildGrid(cellCount);
        iDescLineNum = 2;
        // Heights 204 to 240 show 2 rows (scrolled through via scrollRow), 294 to 320 show 4;
        // other heights keep the previous value.
        if(ScreenSize.height >= 204 && ScreenSize.height <= 240) {
            iCellRowNum = 2;
        } else if(ScreenSize.height >= 294 && ScreenSize.height < 320 || ScreenSize.height == 320) {
            iCellRowNum = 4;
        }
        // Bottom border row sits 4 pixels above the top of the first HUD image's height from the
        // screen bottom.
        iPropertyPanelBottom = ScreenSize.height - owner.hud.images[0].getHeight() - 4;
        barX = ScreenSize.width - (ScreenSize.width - 96) >> 1;
        titleY = 20;
        gridOriginY = titleY + 20;
        // Vertical stack: title at 20, grid at 40, name bar 10 pixels below the visible rows,
        // description panel 8 pixels plus one line below that.
        nameBarY = gridOriginY + iCellRowNum * 18 + 10;
        descPanelY = nameBarY + 8 + Util.lineHeight;
        iMessageTimer = 0;
        pageMax = 1;
        page = 0;
        descriptionText = "";
        panelWidth = ScreenSize.width - 48;
        panelHeight = iPropertyPanelBottom - descPanelY - 4;
        // Centres the iDescLineNum text lines vertically in the description panel.
        textTopMargin = (panelHeight - Util.lineHeight * iDescLineNum) >> 1;
    }

    /**
     * Rebuilds the description as the price plus the item description, wraps it to the panel width
     * and works out the page count.
     */
    private final void loadItemInfo(int iItemIndex) {
        descriptionLines = null;
        descriptionText = null;
        System.gc();
        descriptionLines = new Vector();
        // Same index-to-slot mapping as getItemSlot, but any other index is left as it is.
        int offset = cols - 2;
        if(iItemIndex >= cols && iItemIndex <= cols + 2 - 1) {
            iItemIndex -= offset;
        } else if(iItemIndex >= cols * 2 && iItemIndex <= cols * 2 + 3 - 1) {
            iItemIndex -= offset * 2;
        }

        descriptionText = "价格：" + GameScreen2.config.shopPrices[1][iItemIndex] + "金" + "   " + GameScreen2.config.equippableDescriptions[iItemIndex];
        Util.wrapText(descriptionLines, descriptionText, panelWidth - 8, 0);
        // pageMax is the line count divided by iDescLineNum, rounded up, with a minimum of 1: 5
        // lines at 2 per page give 3 pages.
        if(descriptionLines.size() <= iDescLineNum) {
            pageMax = 1;
        } else if(descriptionLines.size() % iDescLineNum == 0) {
            pageMax = descriptionLines.size() / iDescLineNum;
        } else {
            pageMax = descriptionLines.size() / iDescLineNum + 1;
        }

    }

    /**
     * Drops the images, the description data and the owner link, then requests garbage collection.
     */
    public final void release() {
        int i;
        if(images != null) {
            for(i = 0; i < images.length; ++i) {
                if(images[i] != null) {
                    images[i] = null;
                }
            }

            images = null;
        }

        descriptionText = null;
        descriptionLines = null;
        this.owner = null;
        System.gc();
    }
}

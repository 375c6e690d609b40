/*
 * Shows the player's bag as a grid of slots taken from GameProgress.storeSlots, with a cursor, a
 * name label and a paged, word-wrapped description of the slot under the cursor, and lets the
 * selection key use consumables. Setup runs either at once through enter() or one step per call
 * through initScene(); both load images, then compute the layout, then wrap the description, in
 * that order. Key presses move the cursor, reload the description and may change GameProgress,
 * while tick() flips description pages on a timer and render() redraws everything from the fields
 * each frame. On 176- and 208-wide screens the grid is shifted by whole cells, and scrollX,
 * scrollY, cursorAnimX and cursorAnimY track that shift and where the cursor box sits.
 */
package ui.game;

import elements.GameProgress;
import elements.Hud;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import abcd.GameCanvas;
import abcd.GameConfig;
import tools.GameStrings;
import tools.ImageDrawer;
import tools.InputMapper;
import tools.ScreenSize;
import tools.Util;
import ui.Screen;

public final class InventoryScreen extends Screen {
   /**
    * Counts frames since the last accepted key; it both gates key repeat and times description
    * page flips, and wraps to 0 once it passes 100000.
    */
   public int frameCount = 0;
   /**
    * Offset in whole 18-pixel cells, 0 or 1, by which items are shifted left on 176-wide screens.
    */
   private int scrollX = 0;
   private int scrollY = 0;
   /**
    * Column of the cursor box inside the visible window on 176-wide screens, 0 to 5; together with
    * scrollX it gives the real column.
    */
   private int cursorAnimX = 0;
   /**
    * Row of the cursor box inside the visible window on 176- and 208-wide screens, 0 or 1, paired
    * with scrollY.
    */
   private int cursorAnimY = 0;
   /**
    * Number of description pages, each linesVisible lines tall; pageIndex picks the page drawText
    * shows.
    */
   public int pageCount = 1;
   public int pageIndex = 0;
   public GameScreen2 owner = null;
   public Image[] images = null;
   public Vector lines = null;
   public String text = null;
   /**
    * Slot index into GameProgress.storeSlots; items are laid out seven per row, so slot 9 is row
    * 1, column 2.
    */
   public int cursor = 0;
   private int bottomY = 0;
   private int panelX = 0;
   private int panelY = 0;
   private int gridX = 0;
   private int infoX = 0;
   private int gridLeft = 0;
   private int gridTop = 0;
   private int infoY = 0;
   private int infoTextY = 0;
   /**
    * On 176-wide screens layout sets this to 6, used for sizing the visible grid, while items are
    * still placed seven per row.
    */
   private int columns = 7;
   private int rows = 3;
   private int linesVisible = 0;
   private int infoWidth = 0;
   private int infoHeight = 0;
   private int textOffsetY = 0;
   /**
    * 0 when idle; set to 1 by selectItem and counted up by drawFlash while the message box shows.
    */
   private int flashTimer = 0;

   public InventoryScreen(GameCanvas c, GameScreen2 view) {
      this.owner = view;
   }

   /**
    * Runs the same work as initScene steps 1 to 3 in one call and in the same order.
    */
   public final void enter() {
      this.loadImages();
      this.layout();
      if (GameProgress.lookupItem(this.cursor, 10) != -1) {
         this.loadLines(this.cursor);
      }

   }

   // Loads the screen one step per call; returns true once loading is done.
   public final boolean initScene() {
      // loadStep is inherited; steps 4 to 6 only advance, and step 7 returns before the increment,
      // so later calls keep returning true. Step 3 needs step 2 first because the wrap width and
      // linesVisible come from layout.
      switch(this.loadStep) {
         case 1:
            this.loadImages();
            break;
         case 2:
            this.layout();
            break;
         case 3:
            if (GameProgress.lookupItem(this.cursor, 10) != -1) {
               this.loadLines(this.cursor);
            }
            break;
         case 7:
            return true;
      }

      ++this.loadStep;
      return false;
   }

   public final void tick() {
      // With pageCount 3 the index runs 0, 1, 2, 0; with pageCount 1 the increment gives 1, which
      // exceeds 0, so it stays 0.
      if (this.frameCount > 5 && this.frameCount % 20 == 0) {
         this.pageIndex = ++this.pageIndex > this.pageCount - 1 ? 0 : this.pageIndex;
      }

      this.frameCount = ++this.frameCount > 100000 ? 0 : this.frameCount;
   }

   public final void render(Graphics g) {
      // Order matters: drawFrame repaints the background over everything outside the grid window
      // after items and cursor, hiding scrolled-out cells, and the panels and text drawn
      // afterwards stay on top.
      g.setColor(GameConfig.colors[6]);
      g.fillRect(0, 0, ScreenSize.width, ScreenSize.height);
      this.drawItems(g);
      this.drawCursor(g);
      this.drawFrame(g);
      this.drawSlots(g);
      this.drawHeader(g);
      this.drawInfo(g);
      this.drawText(g);
      this.drawFlash(g);
   }

   public final void onPointerPressed(int x, int y) {
   }

   public final void onKeyPressed(int keyCode) {
      int key = InputMapper.mapKey(keyCode);
      // keys are ignored until two frames have passed since the last one
      if (this.frameCount >= 2) {
         // Resetting the counter also restarts the 20-frame page timer, so a newly loaded
         // description stays on its first page for a while.
         this.frameCount = 0;
         switch(key) {
            case -4:
            case -3:
            case -2:
            case -1:
               this.moveCursor(key);
               break;
            case -5:
               this.selectItem();
         }

         // Runs for every accepted key, mapped or not, and after any cursor move, so it sees the
         // new slot.
         this.handleKeyExtra(key);
      }
   }

   /**
    * Wraps inside a row for -3 and -4 and across rows for -1 and -2; on 176- and 208-wide screens
    * it also updates the window state used by drawCursor.
    */
   private final void moveCursor(int dir) {
      if (dir == -3) {
         int row;
         if (ScreenSize.width == 176) {
            // From cursor 7 (start of row 1), 7 <= 7 sets cursor to 14 and the decrement gives 13,
            // the row's last slot; cursor 8 simply becomes 7.
            row = this.cursor / 7;
            if (this.cursor <= 7 * row) {
               this.cursor = 7 * (row + 1);
            }

            --this.cursor;
            // Wrapping from window column 0 with no scroll moves to column 6, so the window
            // scrolls by one and the box sits at window column 5; otherwise the window scrolls
            // back first, then the box moves.
            if (this.cursorAnimX == 0 && this.scrollX == 0) {
               this.scrollX = 1;
               this.cursorAnimX = 5;
            } else if (this.cursorAnimX == 0 && this.scrollX > 0) {
               --this.scrollX;
            } else if (this.cursorAnimX > 0) {
               --this.cursorAnimX;
            }
         } else {
            row = this.cursor / this.columns;
            if (this.cursor <= this.columns * row) {
               this.cursor = this.columns * (row + 1);
            }

            --this.cursor;
         }
      } else if (dir == -4) {
         int y;
         if (ScreenSize.width == 176) {
            y = this.cursor / 7;
            // From cursor 13 in row 1, 13 >= 13 sets cursor to 6 and the increment gives 7, the
            // row's first slot.
            if (this.cursor >= 7 * (y + 1) - 1) {
               this.cursor = 7 * y - 1;
            }

            ++this.cursor;
            // Mirror of the backward case: stepping from column 6 to column 0 with the box at
            // window column 5 and the window scrolled resets both to 0.
            if (this.cursorAnimX == 5 && this.scrollX == 1) {
               this.scrollX = 0;
               this.cursorAnimX = 0;
            } else if (this.cursorAnimX == 5 && this.scrollX < 1) {
               ++this.scrollX;
            } else if (this.cursorAnimX < 5) {
               ++this.cursorAnimX;
            }
         } else {
            y = this.cursor / this.columns;
            if (this.cursor >= this.columns * (y + 1) - 1) {
               this.cursor = this.columns * y - 1;
            }

            ++this.cursor;
         }
      } else if (dir == -1) {
         if (ScreenSize.width != 176 && ScreenSize.width != 208) {
            // Wraps over three rows: with columns 7, cursor 3 moving up becomes 3 + 14 = 17.
            if (this.cursor - this.columns < 0) {
               this.cursor += this.columns * 2;
            } else {
               this.cursor -= this.columns;
            }
         } else {
            // Same wrap with a fixed row width of 7; the window row then follows the same pattern
            // as the columns, with window rows 0 and 1.
            if (this.cursor - 7 >= 0) {
               this.cursor -= 7;
            } else {
               this.cursor += 14;
            }

            if (this.cursorAnimY == 0 && this.scrollY == 0) {
               this.scrollY = 1;
               this.cursorAnimY = 1;
            } else if (this.cursorAnimY == 0 && this.scrollY > 0) {
               --this.scrollY;
            } else if (this.cursorAnimY > 0) {
               --this.cursorAnimY;
            }
         }
      } else if (dir == -2) {
         if (ScreenSize.width == 176 || ScreenSize.width == 208) {
            // The move stays in range only when slot cursor + 7 exists; otherwise it wraps back
            // two rows, for example 15 to 1 when storeSlots has 21 entries.
            if (this.cursor + 7 < GameProgress.storeSlots.length) {
               this.cursor += 7;
            } else {
               this.cursor -= 14;
            }

            if (this.cursorAnimY == 1 && this.scrollY == 1) {
               this.scrollY = 0;
               this.cursorAnimY = 0;
            } else if (this.cursorAnimY == 1 && this.scrollY < 1) {
               ++this.scrollY;
            } else if (this.cursorAnimY < 1) {
               ++this.cursorAnimY;
            }
         } else if (this.cursor + this.columns < GameProgress.storeSlots.length) {
            this.cursor += this.columns;
         } else {
            this.cursor -= this.columns * 2;
         }
      }

   }

   public final void onKeyReleased(int keyCode) {
   }

   private void handleKeyExtra(int key) {
      // Everything below runs only when verifyChecksum0 returns false.
      if (!ui.game.GameCanvas.verifyChecksum0()) {
         // Any key except selection reloads the description for the slot now under the cursor and
         // restarts at page 0; an empty slot keeps the old lines, which drawText then does not
         // show.
         if (key != -5 && GameProgress.lookupItem(this.cursor, 10) != -1) {
            this.pageIndex = 0;
            this.loadLines(this.cursor);
         }

         // Key -7 resets the cursor and all scroll state before setting GameScreen2.gameStage to 0, so
         // the next entry starts at slot 0.
         if (key == -7) {
            this.frameCount = 0;
            GameScreen2.frameCounter = 0;
            this.cursor = 0;
            this.scrollY = 0;
            this.scrollX = 0;
            this.cursorAnimX = 0;
            this.cursorAnimY = 0;
            GameScreen2.gameStage = 0;
         }

      }
   }

   /**
    * Items 40 to 43 raise a stat only when one can be consumed, and item ids not listed here mark
    * the cursor slot in equipped[5], which stores a slot index rather than an item id; those key
    * items are not used from the bag, so "无法使用" flashes.
    */
   private void selectItem() {
      int id;
      // A lookup result of -1 makes the selection do nothing.
      if ((id = GameProgress.lookupItem(this.cursor, 10)) != -1) {
         // Items 61, 63 and 62 act only when consumeItem succeeds: HP back to maxHp, MP back to
         // maxMp, or a move to stage 0, entry 0 through owner.enterStage(0).
         if (id == 61) {
            if (GameProgress.consumeItem(61, 1)) {
               GameProgress.hp = GameProgress.maxHp;
            }
         } else if (id == 63) {
            if (GameProgress.consumeItem(63, 1)) {
               GameProgress.mp = GameProgress.maxMp;
            }
         } else if (id == 62) {
            if (GameProgress.consumeItem(62, 1)) {
               GameConfig.stage = 0;
               GameConfig.entry = 0;
               this.owner.enterStage(0);
            }
         } else if (id == 40) {
            if (!GameProgress.consumeItem(40, 1)) {
               return;
            }

            // Adds 5 attack and counts the use in bonusStats[0]; the next three cases add 5
            // defense, 10 max HP or 10 max MP and count into bonusStats[1] to [3].
            GameProgress.attack += 5;
            ++GameProgress.bonusStats[0];
         } else if (id == 41) {
            if (!GameProgress.consumeItem(41, 1)) {
               return;
            }

            GameProgress.defense += 5;
            ++GameProgress.bonusStats[1];
         } else if (id == 42) {
            if (!GameProgress.consumeItem(42, 1)) {
               return;
            }

            GameProgress.maxHp += 10;
            ++GameProgress.bonusStats[2];
         } else if (id == 43) {
            if (!GameProgress.consumeItem(43, 1)) {
               return;
            }

            GameProgress.maxMp += 10;
            ++GameProgress.bonusStats[3];
         } else {
            GameProgress.equipped[5] = this.cursor;
            // Starting the timer at 1 makes drawFlash show the message box from the next frame.
            this.flashTimer = 1;
         }
      }

   }

   private void drawSlots(Graphics g) {
      // Edge pieces from images[0] come first and the four corner pieces last, so the corners are
      // drawn over the ends of the edge runs.
      ImageDrawer.drawRegion(g, this.images[0], 0, 2, 48, 16, 16, 0);
      ImageDrawer.drawRegion(g, this.images[0], 0, 3, 64, 16, 64, 0);
      ImageDrawer.drawRegion(g, this.images[0], 0, 2, 48, 16, 128, 0);
      ImageDrawer.drawRegion(g, this.images[0], 0, 3, 64, 16, 176, 0);
      ImageDrawer.drawRegion(g, this.images[0], 0, 2, 48, 16, 16, this.bottomY);
      ImageDrawer.drawRegion(g, this.images[0], 0, 3, 64, 16, 64, this.bottomY);
      ImageDrawer.drawRegion(g, this.images[0], 0, 2, 48, 16, 128, this.bottomY);
      ImageDrawer.drawRegion(g, this.images[0], 0, 3, 64, 16, 176, this.bottomY);
      ImageDrawer.drawRegion(g, this.images[0], 2, 0, 16, 32, 0, 16);
      ImageDrawer.drawRegion(g, this.images[0], 3, 0, 16, 48, 0, 48);
      ImageDrawer.drawRegion(g, this.images[0], 2, 0, 16, 32, 0, 96);
      ImageDrawer.drawRegion(g, this.images[0], 3, 0, 16, 48, 0, 128);
      ImageDrawer.drawRegion(g, this.images[0], 2, 0, 16, 32, 0, 176);
      ImageDrawer.drawRegion(g, this.images[0], 3, 0, 16, 48, 0, 208);
      // Places the right-edge pieces 16 pixels in from the screen's right side.
      int rx = ScreenSize.width - 16;
      ImageDrawer.drawRegion(g, this.images[0], 2, 0, 16, 32, rx, 16);
      ImageDrawer.drawRegion(g, this.images[0], 3, 0, 16, 48, rx, 48);
      ImageDrawer.drawRegion(g, this.images[0], 2, 0, 16, 32, rx, 96);
      ImageDrawer.drawRegion(g, this.images[0], 3, 0, 16, 48, rx, 128);
      ImageDrawer.drawRegion(g, this.images[0], 2, 0, 16, 32, rx, 176);
      ImageDrawer.drawRegion(g, this.images[0], 3, 0, 16, 48, rx, 208);
      ImageDrawer.drawRegion(g, this.images[0], 0, 0, 16, 16, 0, 0);
      ImageDrawer.drawRegion(g, this.images[0], 1, 0, 16, 16, rx, 0);
      ImageDrawer.drawRegion(g, this.images[0], 0, 1, 16, 16, 0, this.bottomY);
      ImageDrawer.drawRegion(g, this.images[0], 1, 1, 16, 16, rx, this.bottomY);
   }

   private final void drawFlash(Graphics g) {
      if (!ui.game.GameCanvas.verifyChecksum1()) {
         // Shows GameStrings.errorMessages[6] in a centred box; the timer advances once per
         // rendered frame, so from 1 it is drawn 15 times, reaches 16 and resets to 0, and it does
         // not advance while verifyChecksum1 returns true.
         if (this.flashTimer > 0) {
            g.setColor(14858596);
            g.setFont(Util.font);
            Util.drawMessageBox(g, GameStrings.errorMessages[6], ScreenSize.centerX, ScreenSize.centerY, 10322788, 13808002, 0, 16776960, 4, 0);
            ++this.flashTimer;
            if (this.flashTimer > 15) {
               this.flashTimer = 0;
            }
         }

      }
   }

   private final void drawFrame(Graphics g) {
      // With gridTop 40 and rows 2, frameHeight is 40 + 38 + 2 = 80, and at width 176 vcolumnW is
      // 32 + 108 + 4 = 144; the four fills clear everything above, below, left and right of that
      // window.
      if (ScreenSize.width == 176 || ScreenSize.width == 208) {
         int frameHeight = this.gridTop + this.rows * 19 + 2;
         int vcolumnW = this.gridLeft + this.columns * 18 + 4;
         g.setColor(GameConfig.colors[6]);
         g.fillRect(0, 0, ScreenSize.width, this.gridTop);
         g.fillRect(0, frameHeight, ScreenSize.width, ScreenSize.height - frameHeight);
         g.fillRect(0, 0, this.gridLeft, ScreenSize.height);
         g.fillRect(vcolumnW, 0, ScreenSize.width - vcolumnW, ScreenSize.height);
      }
   }

   private void drawHeader(Graphics g) {
      g.setColor(920843);
      // panelX is 48 and the width is screen width minus 96, so the panel is centred with 48
      // pixels on each side.
      g.fillRect(this.panelX, this.panelY, ScreenSize.width - 96, 15);
      g.setColor(9462620);
      g.drawRect(this.panelX, this.panelY, ScreenSize.width - 96, 15);
      g.setColor(2497048);
      g.drawRect(this.panelX + 1, this.panelY + 1, ScreenSize.width - 96 - 2, 13);
      // The clip is a 52-pixel strip centred on screen and images[3] is drawn 39 pixels left of
      // it, so only the slice from x 39 to 91 of that image shows; anchor 20 is TOP|LEFT.
      g.setClip(ScreenSize.centerX - 26, this.panelY + 1, 52, 13);
      g.drawImage(this.images[3], ScreenSize.centerX - 26 - 39, this.panelY + 1, 20);
      g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
      int vcolumnW = this.columns * 18;
      // With two rows the grid gets a frame plus two position marks: a 13-pixel bar right of the
      // grid at cursor / 7 * 13 and a 15-pixel bar below it at cursor % 7 * 16; for cursor 9 those
      // are 13 pixels down and 32 across.
      if (this.rows == 2) {
         g.setColor(9462620);
         g.drawRect(this.gridLeft, this.gridTop, vcolumnW + 4, 40);
         g.setColor(2497048);
         g.drawRect(this.gridLeft + 1, this.gridTop + 1, vcolumnW + 2, 38);
         g.setColor(920843);
         g.fillRect(this.gridLeft + vcolumnW + 7, this.gridTop + 1, 1, 38);
         g.setColor(9462620);
         g.fillRect(this.gridLeft + vcolumnW + 7, this.gridTop + this.cursor / 7 * 13, 1, 13);
         g.setColor(920843);
         g.fillRect(this.gridLeft + 1, this.gridTop + 43, vcolumnW, 1);
         g.setColor(9462620);
         g.fillRect(this.gridLeft + 1 + this.cursor % 7 * 16, this.gridTop + 43, 15, 1);
      } else {
         g.setColor(9462620);
         g.drawRect(this.gridX, this.gridTop, vcolumnW + 4, this.rows * 19);
         g.setColor(2497048);
         g.drawRect(this.gridX + 1, this.gridTop + 1, vcolumnW + 2, this.rows * 19);
      }

   }

   private void drawInfo(Graphics g) {
      if (!ui.game.GameCanvas.verifyChecksum1()) {
         // The label box width comes from the pixel width of a fixed string, not of the item name
         // drawn in it, and is centred by subtracting half of it.
         int labelW = Util.stringWidth("西单通道女孩");
         int labelX = ScreenSize.centerX - (labelW >> 1);
         g.setColor(920843);
         g.fillRect(labelX - 1, this.infoY, labelW + 2, Util.lineHeight + 2);
         g.setColor(9462620);
         g.drawRect(labelX - 1, this.infoY, labelW + 2, Util.lineHeight + 2);
         g.setColor(2497048);
         g.drawRect(labelX, this.infoY + 1, labelW, Util.lineHeight);
         g.setColor(920843);
         g.fillRect(this.infoX, this.infoTextY, this.infoWidth, this.infoHeight);
         g.setColor(GameConfig.colors[7]);
         g.drawRect(this.infoX, this.infoTextY, this.infoWidth, this.infoHeight);
         g.setColor(2497048);
         g.drawRect(this.infoX + 1, this.infoTextY + 1, this.infoWidth - 2, this.infoHeight - 2);
      }
   }

   private void drawCursor(Graphics g) {
      // Inner top-left of the grid, 2 pixels inside its background.
      int bx = this.gridLeft + 2;
      int by = this.gridTop + 2;
      // equipped[5] holds a slot index set by selectItem; that slot gets a blinking outline
      // shifted by the same scroll offsets as the items.
      if (GameProgress.equipped[5] != -1) {
         Hud.setColorByBlink(g, GameConfig.colors[16], GameConfig.colors[17]);
         g.drawRect(bx + 1 + GameProgress.equipped[5] % 7 * 18 - this.scrollX * 18, by + 1 + GameProgress.equipped[5] / 7 * 18 - this.scrollY * 18, 16, 16);
      }

      // -1 gives white because setColor uses only the low 24 bits. The box is placed from window
      // state at width 176, from the cursor column plus cursorAnimY at 208, from the cursor alone
      // at 240, and not drawn at other widths.
      g.setColor(-1);
      if (ScreenSize.width == 176) {
         g.drawRect(bx + this.cursorAnimX * 18, by + this.cursorAnimY * 18, 18, 18);
      } else if (ScreenSize.width == 208) {
         g.drawRect(bx + this.cursor % this.columns * 18, by + this.cursorAnimY * 18, 18, 18);
      } else {
         if (ScreenSize.width != 240) {
            return;
         }

         g.drawRect(bx + this.cursor % this.columns * 18, by + this.cursor / this.columns * 18, 18, 18);
      }

   }

   private void drawItems(Graphics g) {
      int id;
      if (!ui.game.GameCanvas.verifyChecksum0()) {
         g.setColor(920843);
         g.fillRect(this.gridLeft, this.gridTop, this.columns * 18 + 4, this.rows * 19 + 2);
         int bx = this.gridLeft + 2;
         int by = this.gridTop + 2;

         for(int i = 0; i < GameProgress.storeSlots.length; ++i) {
            int row = i / 7;
            int col = i % 7;
            if ((id = GameProgress.storeSlots[i]) != -1) {
               // Each filled cell clips to its 18-pixel square and draws the whole of images[1] at
               // the grid origin, so only the part under that cell shows; the slot's id decides
               // only whether anything is drawn.
               g.setClip(bx + col * 18 - this.scrollX * 18, by + row * 18 - this.scrollY * 18, 18, 18);
               g.drawImage(this.images[1], bx - this.scrollX * 18, by - this.scrollY * 18, 20);
               g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
               // Only slots 11, 13 and 14 to 17 show a count, and only when it is above zero;
               // slots 14 to 17 map to fruitCounts[0] to fruitCounts[3].
               if (i == 11) {
                  if (GameProgress.lifePotions > 0) {
                     // Counts are drawn from images[2] near the cell's bottom-right corner, offset
                     // 16 and 17 pixels from its top-left.
                     Util.drawNumber(g, this.images[2], 6, 7, bx + col * 18 + 16 - this.scrollX * 18, by + row * 18 + 17 - this.scrollY * 18, GameProgress.lifePotions);
                  }
               } else if (i == 13) {
                  if (GameProgress.flowers > 0) {
                     Util.drawNumber(g, this.images[2], 6, 7, bx + col * 18 + 16 - this.scrollX * 18, by + row * 18 + 17 - this.scrollY * 18, GameProgress.flowers);
                  }
               } else if ((i == 14 || i == 15 || i == 16 || i == 17) && GameProgress.fruitCounts[i - 14] > 0) {
                  Util.drawNumber(g, this.images[2], 6, 7, bx + col * 18 + 16 - this.scrollX * 18, by + row * 18 + 17 - this.scrollY * 18, GameProgress.fruitCounts[i - 14]);
               }
            }
         }

      }
   }

   private void drawText(Graphics g) {
      if (GameProgress.lookupItem(this.cursor, 10) != -1) {
         g.setColor(14858596);
         g.setFont(Util.font);
         // The name comes from specialItemNames indexed by the cursor slot, centred horizontally
         // at the top of the label box (anchor 17 is TOP|HCENTER).
         g.drawString(GameScreen2.config.specialItemNames[this.cursor], ScreenSize.centerX, this.infoY + 2, 17);
         int lx = this.infoX + 4;
         int ly = this.infoTextY + this.textOffsetY;
         if (this.lines != null) {
            g.setColor(14858596);
            g.setClip(lx, ly, this.infoWidth - 2, Util.lineHeight * this.linesVisible);

            for(int i = 0; i < this.lines.size(); ++i) {
               g.drawString((String)this.lines.elementAt(i), lx, ly + 1 + i * Util.lineHeight - this.pageIndex * Util.lineHeight * this.linesVisible, 20);
            }

            g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
         }
      }

   }

   private void layout() {
      // Handles widths 176, 208 and 240; at any other width columns and gridX keep their previous
      // values.
      if (ScreenSize.width == 176) {
         this.columns = 6;
         this.gridX = ScreenSize.centerX - (this.columns * 18 >> 1);
         // The shift binds after the subtraction, so this is (width - (width - 64)) >> 1, always
         // 32; infoX and panelX below likewise come out as 24 and 48 at any width.
         this.gridLeft = ScreenSize.width - (ScreenSize.width - 64) >> 1;
      } else if (ScreenSize.width == 208 || ScreenSize.width == 240) {
         this.columns = 7;
         this.gridX = ScreenSize.centerX - (this.columns * 18 >> 1);
         this.gridLeft = this.gridX;
      }

      this.linesVisible = 2;
      // rows is 2 for heights 204 to 240, 3 for 320, and otherwise keeps its previous value, 3 at
      // first.
      if (ScreenSize.height >= 204 && ScreenSize.height <= 240) {
         this.rows = 2;
      } else if (ScreenSize.height == 320) {
         this.rows = 3;
      }

      this.infoX = ScreenSize.width - (ScreenSize.width - 48) >> 1;
      // Reads owner.hud.images[0], so owner must be set before layout runs.
      this.bottomY = ScreenSize.height - this.owner.hud.images[0].getHeight() - 4;
      this.panelX = ScreenSize.width - (ScreenSize.width - 96) >> 1;
      this.panelY = 20;
      this.gridTop = this.panelY + 20;
      // With rows 2, gridTop is 40, infoY is 40 + 36 + 10 = 86, and infoTextY is 94 plus one line
      // height.
      this.infoY = this.gridTop + this.rows * 18 + 10;
      this.infoTextY = this.infoY + 8 + Util.lineHeight;
      this.pageCount = 1;
      this.pageIndex = 0;
      this.text = "";
      this.infoWidth = ScreenSize.width - 48;
      this.infoHeight = this.bottomY - this.infoTextY - 4;
      // Half the space left in the info box after linesVisible lines, which centres the text block
      // vertically.
      this.textOffsetY = this.infoHeight - Util.lineHeight * this.linesVisible >> 1;
      // Scroll and window state restart at zero, while cursor keeps its value.
      this.scrollY = 0;
      this.scrollX = 0;
      this.cursorAnimX = 0;
      this.cursorAnimY = 0;
      this.flashTimer = 0;
   }

   private void loadImages() {
      this.images = new Image[4];
      this.images[0] = Util.loadImage("/ui/22.png");
      // Shares an image already held by the owner's hud instead of loading one.
      this.images[1] = this.owner.hud.images[9];
      this.images[2] = Util.loadImage("/ui/55.png");
      this.images[3] = Util.loadImage("/ui/5.png");
   }

   private void loadLines(int id) {
      // Old references are dropped and collection requested before the new list and text are
      // allocated.
      this.lines = null;
      this.text = null;
      System.gc();
      this.lines = new Vector();
      // The description is indexed by the cursor slot, like the name in drawText.
      this.text = GameScreen2.config.specialItemDescriptions[id];
      // The width infoWidth - 8 leaves 4 pixels on each side, matching the text start at infoX +
      // 4.
      Util.wrapText(this.lines, this.text, this.infoWidth - 8, 0);
      this.updatePageCount();
   }

   private void updatePageCount() {
      // Rounds up: 5 lines with 2 visible gives 3 pages, 4 lines gives 2, and 0 or 1 line gives 1.
      if (this.lines.size() <= this.linesVisible) {
         this.pageCount = 1;
      } else if (this.lines.size() % this.linesVisible == 0) {
         this.pageCount = this.lines.size() / this.linesVisible;
      } else {
         this.pageCount = this.lines.size() / this.linesVisible + 1;
      }

   }

   public final void release() {
      // owner is null afterwards, so enter() and the loading steps cannot run again on this
      // instance.
      if (this.images != null) {
         for(int i = 0; i < this.images.length; ++i) {
            if (this.images[i] != null) {
               this.images[i] = null;
            }
         }

         this.images = null;
      }

      this.text = null;
      this.lines = null;
      this.owner = null;
      System.gc();
   }
}

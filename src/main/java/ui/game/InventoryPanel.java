/*
 * Shows the inventory screen: a grid of item slots, five per row, where each row fills one entry
 * of GameProgress.equipped, beside a four-stat panel and a paged, word-wrapped description of the
 * slot under the cursor. The owning GameScreen2 prepares it with enter, or step by step with
 * initScene (images, then layout, then description). Each frame it calls tick, render and
 * onKeyPressed, and it calls release at the end. Keys move the cursor, equip the selected slot or
 * return the game to mode 0, and most keys reload the description for the slot under the cursor.
 * On 176-wide screens the grid scrolls sideways, on widths other than 240 it scrolls vertically,
 * and 240-wide screens draw it unscrolled.
 */
package ui.game;

import abcd.GameCanvas;
import abcd.GameConfig;
import elements.GameProgress;
import elements.Hud;
import tools.ImageDrawer;
import tools.InputMapper;
import tools.ScreenSize;
import tools.Util;
import ui.Screen;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class InventoryPanel extends Screen {

    /**
     * Frame counter advanced by tick() and reset to 0 on every accepted key, so it serves both as
     * a two-tick key debounce and as the page-turn timer for the description.
     */
    public int tick=0;
    /**
     * scrollX/scrollY are how many columns/rows the grid is shifted; fineX/fineY are the cursor's
     * column/row inside the visible window. Horizontally fineX runs 0..3 with scrollX 0..1,
     * vertically fineY runs 0..1 with scrollY 0..3, so scroll plus fine gives the cursor's grid
     * column or row.
     */
    private int scrollX=0,scrollY=0, fineX=0, fineY=0;
    /**
     * pageCount is how many linesPerItem-sized pages the wrapped lines fill; pageIndex is the page
     * on screen, cycled by tick().
     */
    public int pageCount=1,pageIndex=0;
    public GameScreen2 parent=null;
    public Image[] icons=null;
    /**
     * Wrapped description lines, rebuilt by loadDescription and read by updatePageCount and
     * drawText.
     */
    public Vector lines =null;
    public String description=null;
    /**
     * Index into GameProgress.itemSlots; its grid row is cursor/5 and its column cursor%5.
     */
    public int cursor=0;

    /**
     * Y of the bottom border row, set by layout from the hud image height.
     */
    private int footerY=0;
    private int barX=0;              // main info bar — top-left X
    private int barY=0;              // main info bar — top-left Y
    /**
     * Top-left of the slot grid; layout sets panelX to 24 on every screen width.
     */
    private int panelX = 0;
    private int panelY = 0;
    /**
     * Top of the item-name box; descY is the top of the description box below it.
     */
    private int titleY = 0;
    private int descY = 0;
    private int columns = 6;           // slot columns
    private int rows = 5;              // slot rows
    private int linesPerItem = 2;      // description lines per page
    /**
     * Width of the description box, screen width minus 48, and the base of the wrap width.
     */
    private int panelWidth = 0;
    private int descHeight = 0;
    /**
     * Offset that centres the linesPerItem-line text window vertically inside the description box.
     */
    private int textOffsetY = 0;


    /**
     * Only the owning screen is kept; nothing is loaded or laid out until enter or initScene runs.
     */
    public InventoryPanel(GameCanvas canvas,GameScreen2 games){


        this.parent=games;


    }

    /**
     * Does in one call what initScene spreads over steps; layout must come before loadDescription
     * because the wrap width is taken from panelWidth.
     */
    public final void enter(){
        loadImages();
        layout();
        if(GameProgress.lookupItem(this.cursor,6)!=-1){
            loadDescription(this.cursor);
        }
    }

    // loads one part per call; finished once the step counter reaches 7
    public final boolean initScene(){
        // Steps other than 1 to 3 and 7 only advance the counter; once loadStep is 7 every call
        // returns true without changing it.
        switch(this.loadStep){
        case 1:
                loadImages();
        break;
        case 2:
                layout();
        break;
        case 3:
                // As in enter, a description is loaded only when lookupItem does not return -1.
                if(GameProgress.lookupItem(this.cursor,6)!=-1){
                        loadDescription(this.cursor);
                        break;
                }
        break;
        case 7:
                return true;
        }
        this.loadStep++;
        return false;
    }

    public final void tick(){
        // Every 20 ticks (past the first five) the description turns one page and wraps to 0: with
        // pageCount 3 the index goes 0, 1, 2, 0, and with one page it stays 0.
        if ( tick>5 && tick%20==0 ){
            this.pageIndex = ++this.pageIndex > this.pageCount-1?0:this.pageIndex;
        }
        if ( ++tick > 100000 )            // wrap the counter
            tick = 0;
    }

    /**
     * Order matters: slot pictures and highlight frames are painted before drawSlots masks the
     * scrolled-out cells with the background colour, and the border, bars and text go on top.
     */
    public final void render(Graphics g){
        g.setColor(GameConfig.colors[6]);               // background
        g.fillRect(0, 0, ScreenSize.width, ScreenSize.height);

        drawBackdrop(g);
        drawGridCells(g);
        drawSlots(g);
        drawIcons(g);
        drawButtons(g);
        drawDescription(g);
        drawText(g);
    }

    public final void onKeyPressed(int key){

        // Keys are normalised by InputMapper first; -1 to -4 are directions, -5 confirms and -7,
        // handled in handleKey, exits.
        key = InputMapper.mapKey(key);
        // Presses within two ticks of the last accepted one are ignored, and resetting tick also
        // pushes back the next automatic page turn.
        if (this.tick < 2) return;
        this.tick=0;
        switch(key){
        case -1:
        case -2:
        case -3:
        case -4:
                moveCursor(key);
        break;
        case -5:
                confirmSelection();
        break;

        }
        // Runs after the cursor move so the description belongs to the newly selected slot.
        handleKey(key);
    }

    public final void onPointerPressed(int x, int y){}
    public final void onKeyReleased(int button){}

    private void confirmSelection(){

        // Empty slots (-1) cannot be equipped.
        if(GameProgress.itemSlots[ this.cursor]==-1)
        {
                return; // ítem vacío, no hacer nada
        }

        // Each grid row is one equipment entry: cursor 7 is in row 1, so equipped[1] becomes 7,
        // replacing that row's earlier choice.
        int eq=this.cursor/5;

        GameProgress.equipped[eq]=this.cursor;

        // Only rows 0 to 2 call applyEquipment; rows 3 and 4 just record the choice, and
        // equipped[3] is read on exit for the hud shield flag.
        if(eq<=2){
            GameProgress.applyEquipment();
        }
    }

    private void handleKey(int key){

        // Every key except confirm reloads the description and restarts at page 0; confirm leaves
        // the cursor where it is, so the page shown stays.
        if(key!=-5){

                if(GameProgress.lookupItem(this.cursor,6)!=-1){
                        this.pageIndex=0;
                        loadDescription(this.cursor);

                }
        }
        switch(key){

            // Exit resets cursor and scroll so the next visit starts at slot 0, sets leveledUp and
            // startTime only when equipped[3] equals GameProgress.slotIndex(28), and returns
            // GameScreen2 to mode 0.
            case -7:
                tick = 0;
                GameScreen2.frameCounter=0;
                this.cursor=0;
                this.scrollX=this.scrollY=this.fineX=this.fineY=0;
                // The flag is recomputed on every exit, so an unequipped entry clears it again.
                if(GameProgress.equipped[ 3]==GameProgress.slotIndex(28))
                {
                    this.parent.hud.shieldActive=true;
                    this.parent.mpRestoreTime=ui.game.GameCanvas.currentTime();
                }
                else {
                    this.parent.hud.shieldActive= false;
                }
                GameScreen2.gameStage=0;
            break;

        }
    }

    // -3 left, -4 right, -1 up, -2 down; smaller screens also scroll the visible grid
    private final void moveCursor(int dir){
        if(dir==-3){
                // Left from the first column wraps to the last column of the same row: cursor 10
                // is set to 15, then decremented to 14.
                int row=this.cursor/5;
                if(this.cursor<=row*5){
                        this.cursor=(row+1)*5;
                }
                this.cursor--;
                        // On 176-wide screens only four of five columns show: wrapping from column
                        // 0 to 4 shifts the window (scrollX 1) and puts the frame in the last
                        // visible column (fineX 3); otherwise the frame moves left until fineX is
                        // 0 and then the window scrolls.
                        if(ScreenSize.width==176){
                        if(this.fineX==0 && this.scrollX==0){
                                this.fineX=3;
                                this.scrollX=1;
                        }
                        else if(this.fineX==0 && this.scrollX>0){this.scrollX--;}
                        else if(this.fineX>0){this.fineX--;}

                }
                return;
        }else if(dir==-4){

                int row=this.cursor/5;
                // Right from the last column wraps to the first of the same row: cursor 14 becomes
                // 9, then 10.
                if(this.cursor>=(row+1)*5-1){
                        this.cursor=row*5-1;
                }
                this.cursor++;
                // Mirror of the left case: wrapping from column 4 to 0 resets both scrollX and
                // fineX to 0.
                if(ScreenSize.width==176){
                        if(this.fineX==3 && this.scrollX==1){
                                this.fineX=0;
                                this.scrollX=0;
                        }
                        else if(this.fineX==3 && this.scrollX<1){this.scrollX++;}
                        else if(this.fineX<3){this.fineX++;}
                }
        }else if(dir==-1){
                // Up from the top row wraps to the same column four rows down, so cursor 3 becomes
                // 23.
                if(this.cursor-5>=0){
                        this.cursor-=5;
                }else{
                        this.cursor+=20;
                }
                // 240-wide screens show every row, so no vertical scroll state is kept; other
                // widths show two rows, with fineY 0..1 and scrollY 0..3.
                if(ScreenSize.width==240){return;}
                if(this.fineY==0 && this.scrollY==0){
                        this.fineY=1;
                        this.scrollY=3;
                }
                else if(this.fineY==0 && this.scrollY>0){this.scrollY--;}
                else if(this.fineY>0){this.fineY--;}
        }
        else if(dir==-2){
                        // Down wraps to the top row when the next row would pass the end of
                        // itemSlots; with 25 slots, 23 becomes 3.
                        if(this.cursor+5<GameProgress.itemSlots.length){
                                this.cursor+=5;
                        }
                        else{this.cursor-=20;}
                        if(ScreenSize.width==240){return;}
                        if(this.fineY==1 && this.scrollY==3){
                        this.fineY=0;
                        this.scrollY=0;
                }
                else if(this.fineY==1 && this.scrollY<3){this.scrollY++;}
                else if(this.fineY<1){this.fineY++;}
        }

    }

    private void drawIcons(Graphics g){
        // Tiles a border from regions of the icons[0] sheet along the top, the footer row, the
        // left edge and the right edge, then draws the four corner regions last so they sit over
        // the segment ends.
        ImageDrawer.drawRegion(g, this.icons[0], 0, 2, 48, 16, 16, 0);				// top 1
        ImageDrawer.drawRegion(g, this.icons[0], 0, 3, 64, 16, 64, 0);
        ImageDrawer.drawRegion(g, this.icons[0], 0, 2, 48, 16, 128, 0);
        ImageDrawer.drawRegion(g, this.icons[0], 0, 3, 64, 16, 176, 0);
        ImageDrawer.drawRegion(g, this.icons[0], 0, 2, 48, 16, 16, this.footerY);			// bottom 2
        ImageDrawer.drawRegion(g, this.icons[0], 0, 3, 64, 16, 64, this.footerY);
        ImageDrawer.drawRegion(g, this.icons[0], 0, 2, 48, 16, 128, this.footerY);
        ImageDrawer.drawRegion(g, this.icons[0], 0, 3, 64, 16, 176, this.footerY);
        ImageDrawer.drawRegion(g, this.icons[0], 2, 0, 16, 32, 0, 16);				// left 3
        ImageDrawer.drawRegion(g, this.icons[0], 3, 0, 16, 48, 0, 48);
        ImageDrawer.drawRegion(g, this.icons[0], 2, 0, 16, 32, 0, 96);
        ImageDrawer.drawRegion(g, this.icons[0], 3, 0, 16, 48, 0, 128);
        ImageDrawer.drawRegion(g, this.icons[0], 2, 0, 16, 32, 0, 176);
        ImageDrawer.drawRegion(g, this.icons[0], 3, 0, 16, 48, 0, 208);
        ImageDrawer.drawRegion(g, this.icons[0], 2, 0, 16, 32, ScreenSize.width-16, 16);			// right 4
        ImageDrawer.drawRegion(g, this.icons[0], 3, 0, 16, 48, ScreenSize.width-16, 48);
        ImageDrawer.drawRegion(g, this.icons[0], 2, 0, 16, 32, ScreenSize.width-16, 96);
        ImageDrawer.drawRegion(g, this.icons[0], 3, 0, 16, 48, ScreenSize.width-16, 128);
        ImageDrawer.drawRegion(g, this.icons[0], 2, 0, 16, 32, ScreenSize.width-16, 176);
        ImageDrawer.drawRegion(g, this.icons[0], 3, 0, 16, 48, ScreenSize.width-16, 208);
        ImageDrawer.drawRegion(g, this.icons[0], 0, 0, 16, 16, 0, 0);				// corners 5
        ImageDrawer.drawRegion(g, this.icons[0], 1, 0, 16, 16, ScreenSize.width-16, 0);
        ImageDrawer.drawRegion(g, this.icons[0], 0, 1, 16, 16, 0, this.footerY);
        ImageDrawer.drawRegion(g, this.icons[0], 1, 1, 16, 16, ScreenSize.width-16, this.footerY);
    }

    private void drawButtons(Graphics g){
            // Title bar, screen width minus 96 wide; barX of 48 centres it.
            g.setColor(920843);
            g.fillRect(this.barX,this.barY , ScreenSize.width-96, 15);
            g.setColor(9462620);
            g.drawRect(this.barX ,this.barY , ScreenSize.width-96, 15);
            g.setColor(2497048);
            g.drawRect(this.barX +1,this.barY +1, ScreenSize.width-96-2, 15-2);
            // Clips to a 52×13 window in the bar's centre; drawing icons[3] 26 px left and 13 px
            // up shows the part of that image starting at (26, 13). Anchor 20 is TOP|LEFT.
            g.setClip(ScreenSize.centerX -26, this.barY +1, 52, 13);
            g.drawImage(this.icons[3], ScreenSize.centerX -26-26, (this.barY +1)-13, 20);
            g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
            // bx starts as the pixel width of the visible columns at 18 px each and is reused
            // below for other widths.
            int bx=this.columns*18;

            if(this.rows==2){

                g.setColor(9462620);
                g.drawRect(this.panelX, this.panelY, bx+4, 40);
                g.setColor(2497048);
                g.drawRect(this.panelX+1, this.panelY+1, bx+2, 40);
                g.setColor(920843);
                g.fillRect(this.panelX+bx+7, this.panelY+1, 1, 40-2);
                g.setColor(9462620);
                // Vertical indicator: an 8 px mark per grid row, so row 3 is marked 24 px down.
                g.fillRect(this.panelX+bx+7, this.panelY+(8*(this.cursor/5)), 1, 8);
                g.setColor(920843);
                g.fillRect(this.panelX+1, this.panelY+43, bx, 1);
                // Horizontal indicator split into five segments of (bx+4)/5 px: with four columns
                // bx is 72, each segment is 15 px and column 2 starts 31 px in.
                bx=(bx+4)/5;

                g.setColor(9462620);
                g.fillRect(this.panelX+1+(bx*(this.cursor%5)), this.panelY+43, bx, 1);
                // Stats panel takes the width right of the grid, less a 56 px margin.
                bx=ScreenSize.width-(this.columns*18)-56;

                g.setColor(920843);
                g.fillRect(this.panelX+(this.columns*18)+10, this.panelY, bx, (this.rows*19)+1);
                g.setColor(9462620);
                g.drawRect(this.panelX+(this.columns*18)+10, this.panelY, bx, (this.rows*19)+1);
                g.setColor(2497048);
                g.drawRect(this.panelX+(this.columns*18)+11, this.panelY+1, bx-2, (this.rows*19)-1);

                g.drawImage(this.icons[4], (this.panelX+10)+(this.columns*18)+2, this.panelY+2, 20);
                // The number column sits 10 px further left on 176-wide screens; the four stats
                // are stacked 9 px apart.
                int mf=ScreenSize.width==176?54:64;
                Util.drawNumber(g,this.parent.hud.images[2],6,7,this.panelX+(this.columns*18)+mf, this.panelY+11,GameProgress.firstStat);
                Util.drawNumber(g,this.parent.hud.images[2],6,7,this.panelX+(this.columns*18)+mf, this.panelY+20,GameProgress.secondStat);
                Util.drawNumber(g,this.parent.hud.images[2],6,7,this.panelX+(this.columns*18)+mf, this.panelY+29,GameProgress.thirdStat);
                Util.drawNumber(g,this.parent.hud.images[2],6,7,this.panelX+(this.columns*18)+mf, this.panelY+38,GameProgress.fourthStat);
            }
            else{

                // Taller layout: a full frame around rows*19 px of grid and a stats panel with
                // three icons[2] marks and four numbers spaced 23 px apart.
                g.setColor(9462620);
                g.drawRect(this.panelX, this.panelY, bx+4, (this.rows*19)-1);
                g.setColor(2497048);
                g.drawRect(this.panelX+1, this.panelY+1, bx+2, (this.rows*19)-3);
                bx=ScreenSize.width-(this.columns*18)-56;
                g.setColor(920843);
                g.fillRect(this.panelX+(this.columns*18)+8, this.panelY, bx, (this.rows*19)-1);
                g.setColor(9462620);
                g.drawRect(this.panelX+(this.columns*18)+8, this.panelY, bx, (this.rows*19)-1);
                g.setColor(2497048);
                g.drawRect(this.panelX+(this.columns*18)+9, this.panelY+1, bx-2, (this.rows*19)-3);

                g.drawImage(this.icons[2], (this.panelX+10)+(this.columns*18)+35, this.panelY +16, 20);
                g.drawImage(this.icons[2], (this.panelX+10)+(this.columns*18)+35, (this.panelY +16)+23, 20);
                g.drawImage(this.icons[2], (this.panelX+10)+(this.columns*18)+35, (this.panelY +16)+46, 20);
                g.drawImage(this.icons[4], (this.panelX+10)+(this.columns*18), this.panelY, 20);
                Util.drawNumber(g,this.parent.hud.images[2],6,7,(this.panelX+10)+(this.columns*18)+75, (this.panelY)+17,GameProgress.firstStat);
                Util.drawNumber(g,this.parent.hud.images[2],6,7,(this.panelX+10)+(this.columns*18)+75, (this.panelY)+40,GameProgress.secondStat);
                Util.drawNumber(g,this.parent.hud.images[2],6,7,(this.panelX+10)+(this.columns*18)+75, (this.panelY)+63,GameProgress.thirdStat);
                Util.drawNumber(g,this.parent.hud.images[2],6,7,(this.panelX+10)+(this.columns*18)+75, (this.panelY)+86,GameProgress.fourthStat);
        }
    }


    private void drawDescription(Graphics g){
		// The title box width is the measured width of a fixed string, not of the item name drawn
		// into it later, and the box is centred on the screen.
		int le=Util.stringWidth("\u897f\u5355\u901a\u9053\u5973\u5b69");
		int x=ScreenSize.centerX-(le>>1);

		g.setColor(920843);
		g.fillRect(x-1, this.titleY, le+2, Util.lineHeight+2);
		g.setColor(9462620);
		g.drawRect(x-1, this.titleY, le+2, Util.lineHeight+2);
		g.setColor(2497048);
		g.drawRect(x, this.titleY+1, le, Util.lineHeight);
		g.setColor(920843);
		// Description box, from descY down to 4 px above the footer row.
		g.fillRect(this.panelX, descY, this.panelWidth, descHeight);
		g.setColor(9462620);
		g.drawRect(this.panelX, descY, this.panelWidth, descHeight);
		g.setColor(2497048);
		g.drawRect(this.panelX+1, descY+1, this.panelWidth-2, descHeight-2);
    }

    private void drawGridCells(Graphics g) {
        int gridX = panelX + 2;
        int gridY = panelY + 2;

        // Each equipped entry other than -1 gets a blinking outline over its slot, shifted by the
        // scroll offsets on widths that scroll; 240-wide screens use grid positions directly.
        for (int i = 0; i < 5; i++) {
            if (GameProgress.equipped[i] != -1) {
                Hud.setColorByBlink(g, GameConfig.colors[16], GameConfig.colors[17]);
                if (ScreenSize.width == 176)
                    g.drawRect(gridX + 1 + (GameProgress.equipped[i] % 5) * 18 - scrollX * 18,
                               gridY + 1 + (GameProgress.equipped[i] / 5) * 18 - scrollY * 18, 16, 16);
                else if (ScreenSize.width == 208)
                    g.drawRect(gridX + 1 + (GameProgress.equipped[i] % 5) * 18,
                               gridY + 1 + (GameProgress.equipped[i] / 5) * 18 - scrollY * 18, 16, 16);
                else if (ScreenSize.width == 240)
                    g.drawRect(gridX + 1 + (GameProgress.equipped[i] % 5) * 18,
                               gridY + 1 + (GameProgress.equipped[i] / 5) * 18, 16, 16);
            }
        }

        // White cursor frame: on 176 both axes come from the window position, on 208 the column
        // comes from the cursor and the row from fineY, and on 240 both come from the cursor.
        g.setColor(0xFFFFFF);
        if (ScreenSize.width == 176)
            g.drawRect(gridX + this.fineX * 18, gridY + this.fineY * 18, 18, 18);
        else if (ScreenSize.width == 208)
            g.drawRect(gridX + (cursor % columns) * 18, gridY + fineY * 18, 18, 18);
        else if (ScreenSize.width == 240)
            g.drawRect(gridX + (cursor % columns) * 18, gridY + (cursor / columns) * 18, 18, 18);
    }

    private void drawBackdrop(Graphics g) {
        g.setColor(GameConfig.colors[9]);
        // Background of the visible grid, columns*18+4 wide and rows*19+2 tall.
        g.fillRect(this.panelX, this.panelY, this.columns * 18 + 4, this.rows * 19 + 2);

        // Each non-empty slot is drawn by clipping to its 18 px cell and drawing the whole
        // icons[1] sheet at the grid origin, so that sheet must hold its pictures on the same 18
        // px, five-per-row grid; the clip is reset after every slot.
        for (int i = 0; i < GameProgress.itemSlots.length; i++) {
            int row = i / 5;
            int col = i % 5;
            if (GameProgress.itemSlots[i] != -1) {
                g.setClip(this.panelX + 2 + col * 18 - this.scrollX * 18,
                          this.panelY + 2 + row * 18 - this.scrollY * 18, 18, 18);
                g.drawImage(this.icons[1], this.panelX + 2 - this.scrollX * 18,
                             this.panelY + 2 - this.scrollY * 18, 20);
                g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
            }
        }
    }

    // covers whatever of the scrolled grid lies outside the panel
    private final void drawSlots(Graphics g) {
        // 240-wide screens never scroll, so nothing falls outside the panel there.
        if(ScreenSize.width == 176 || ScreenSize.width == 208){
            int t = this.panelY + this.rows * 19 + 2;
            int l = this.panelX + this.columns * 18 + 4;
            g.setColor(GameConfig.colors[6]);
            g.fillRect(0, 0, ScreenSize.width, this.panelY);
            g.fillRect(0, t, ScreenSize.width, ScreenSize.height-t);
            g.fillRect(0, 0, this.panelX, ScreenSize.height);
            g.fillRect(l, 0, ScreenSize.width-l, ScreenSize.height);
        }
    }

    private void drawText(Graphics g){
        // Name and description appear only for a non-empty slot; the name is centred at titleY
        // with anchor 17, TOP|HCENTER.
        int current = GameProgress.itemSlots[cursor];
        if (current != -1) {
            g.setColor(14858596);
            g.setFont(Util.font);
            g.drawString(GameScreen2.config.itemNames[cursor],
                    ScreenSize.centerX + 1, titleY + 2, 17);
            int x=this.panelX+4;
            int y=descY+textOffsetY;
            if(this.lines !=null){
                    g.setColor(14858596);
                    g.setClip(x, y, this.panelWidth-4-8+10, linesPerItem*Util.lineHeight);
                    for(int i=0;i<this.lines.size();i++){
                            g.drawString((String)this.lines .elementAt(i), x, y+1+(i*Util.lineHeight)-((this.pageIndex*(Util.lineHeight*linesPerItem))), 20);
                    }
                    g.setClip(0,0,ScreenSize.width, ScreenSize.height);
            }
        }
    }


    private void layout(){
        // Counts visible columns, not grid columns: 176-wide screens show 4 of the 5.
        this.columns=ScreenSize.width==176?4:5;

        this.linesPerItem=2;
        // Heights outside both ranges keep the previous rows value, 5 at first.
        if(ScreenSize.height>=204 && ScreenSize.height<=240){
                this.rows=2;
        }
        else if((ScreenSize.height>=294 && ScreenSize.height<320) || ScreenSize.height==320){
                this.rows=5;
        }

        // Shift binds looser than subtraction, so this is 48>>1 = 24 on any width, and barX below
        // is 96>>1 = 48; these centre boxes that are width-48 and width-96 wide.
        this.panelX=ScreenSize.width-(ScreenSize.width-48)>>1;
        // Needs parent.hud loaded; the footer row sits 4 px above an area as tall as
        // hud.images[0].
        this.footerY=ScreenSize.height-this.parent.hud.images[0].getHeight()-4;

        this.barX=ScreenSize.width-(ScreenSize.width-96)>>1;
    	this.barY=20;
        this.panelY=this.barY+20;
        // Title sits 10 px below rows*18 px of grid; the description box starts one line plus 8 px
        // below it.
        this.titleY=this.panelY+this.rows*18+10;
        this.descY=this.titleY+8+Util.lineHeight;
        this.pageCount=1;
        this.pageIndex=0;
        this.description="";
        this.panelWidth=ScreenSize.width-48;
        this.descHeight=this.footerY-this.descY-4;
        // Centres the text window: with descHeight 60 and two 12 px lines the offset is (60-24)>>1
        // = 18.
        this.textOffsetY=descHeight-(Util.lineHeight*linesPerItem)>>1;
        this.scrollX=this.scrollY=this.fineX=this.fineY=0;

    }

    private void loadImages(){
        // Sheets indexed by the draw methods: 0 the border, 1 the slot pictures, 2 and 4 the stats
        // panel, 3 the title bar.
        this.icons=new Image[5];
        this.icons[0]=Util.loadImage("/ui/22.png");
        this.icons[1]=Util.loadImage("/pro/wea_he16.png");
        this.icons[2]=Util.loadImage("/ui/20.png");
        this.icons[3]=Util.loadImage("/ui/5.png");
        this.icons[4]=Util.loadImage("/ui/21.png");
    }

    private void loadDescription(int i){

        // Old lines and text are dropped before System.gc so they can be reclaimed before the new
        // vector is built.
        this.lines =null;
        this.description=null;
        System.gc();
        this.lines =new Vector();
        this.description=GameScreen2.config.itemDescriptions[i];
        // Wrap width is panelWidth-8, so layout must have run first.
        Util.wrapText(this.lines , this.description, panelWidth-8, 0);
    	updatePageCount();
    }

    private void updatePageCount(){

    	// Ceiling of lines/linesPerItem, at least 1: 5 lines at 2 per page give 3 pages, 4 give 2,
    	// and 0 give 1.
    	this.pageCount=this.lines.size() <= this.linesPerItem ?1:
        (this.lines.size()%this.linesPerItem ==0 ? this.lines.size()/this.linesPerItem : (this.lines.size()/this.linesPerItem)+1);
    }

    /**
     * parent is set only in the constructor, so after release the instance cannot be laid out,
     * drawn or exited again; layout, drawButtons and the exit key all read parent.hud.
     */
    public final void release(){
        if(this.icons!=null){
            for (int i=0; i < this.icons.length; i++) {
                if (this.icons[i] != null)
                    { this.icons[i] = null;
                }
            }
            this.icons = null;
        }
        this.description=null;
        this.lines =null;
        this.parent=null;
        System.gc();
    }
}

package ui.game;

import abcd.GameConfig;
import elements.GameProgress;
import tools.GameStrings;
import tools.ImageDrawer;
import tools.InputMapper;
import tools.ScreenSize;
import tools.Util;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Tab 0 of the in-game menu: the hero's status page. It only shows GameProgress, labelled with
 * GameStrings.statusLabels; back closes the whole menu as the other tabs do. ui/game/GameCanvas
 * builds a new one on every visit and draws the HUD bar and the back soft key over it.
 */
public final class MainScreen {

    public GameScreen2 owner = null;
    // Counts updates; keys are taken only once two have passed since the last one.
    public int tick = 0;
    private Image portrait = null;
    private int panelX = 0;
    private int panelY = 0;
    private int panelWidth = 0;
    private int panelHeight = 0;
    private int rowHeight = 0;

    public MainScreen(abcd.GameCanvas canvas, GameScreen2 owner) {
        this.owner = owner;
    }

    // The panel fills the space between the top margin and the HUD bar.
    public final void enter() {
        portrait = owner.hud.images[7];
        panelX = 24;
        panelY = 20;
        panelWidth = ScreenSize.width - 48;
        panelHeight = GameConfig.hudY - 6 - panelY;
        rowHeight = Util.lineHeight + 6;
        tick = 0;
    }

    public final void update() {
        // Wraps to 0 after 100000 so the counter cannot overflow.
        tick = ++tick > 100000 ? 0 : tick;
    }

    /**
     * Rows, each a statusLabels entry and its value: 7 level (beside the portrait, label 0), 2 hp,
     * 3 mp, 5 attack, 6 defence, 8 gold and 9 exp, which also gets a bar for the progress from
     * this level's threshold to nextExp.
     */
    public final void draw(Graphics g) {
        g.setColor(GameConfig.colors[6]);
        g.fillRect(0, 0, ScreenSize.width, ScreenSize.height);
        g.setColor(GameConfig.colors[9]);
        g.fillRect(panelX, panelY, panelWidth, panelHeight);
        g.setColor(GameConfig.colors[7]);
        g.drawRect(panelX, panelY, panelWidth, panelHeight);
        g.setColor(GameConfig.colors[8]);
        g.drawRect(panelX + 1, panelY + 1, panelWidth - 2, panelHeight - 2);
        g.setFont(Util.font);

        int y = panelY + 8;
        ImageDrawer.drawFrame(g, portrait, 0, 20, 13, panelX + 8, y + (Util.lineHeight - 13 >> 1));
        drawRow(g, 7, "" + GameProgress.level, panelX + 34, y);
        y += rowHeight + 4;
        drawRow(g, 2, GameProgress.hp + "/" + GameProgress.maxHp, panelX + 8, y);
        y += rowHeight;
        drawRow(g, 3, GameProgress.mp + "/" + GameProgress.maxMp, panelX + 8, y);
        y += rowHeight;
        drawRow(g, 5, "" + GameProgress.attack, panelX + 8, y);
        y += rowHeight;
        drawRow(g, 6, "" + GameProgress.defense, panelX + 8, y);
        y += rowHeight;
        drawRow(g, 8, "" + GameProgress.gold, panelX + 8, y);
        y += rowHeight;
        drawRow(g, 9, GameProgress.exp + "/" + GameProgress.nextExp, panelX + 8, y);
        y += Util.lineHeight + 2;

        // Level 28 counts from 0; higher levels from the threshold they were reached at, as the
        // HUD's exp bar does. Past the last level the bar stays full.
        int from = GameProgress.level > 28 ? GameProgress.expTable[GameProgress.level - 29] : 0;
        int barWidth = panelWidth - 16;
        int fill = GameProgress.exp >= GameProgress.nextExp ? barWidth
                : (GameProgress.exp - from) * barWidth / (GameProgress.nextExp - from);
        g.setColor(0x29303D);
        g.fillRect(panelX + 8, y, barWidth, 4);
        g.setColor(0xE49B2E);
        g.fillRect(panelX + 8, y, fill, 4);
        g.setColor(0xFFFF00);
        g.fillRect(panelX + 9, y + 1, fill - 2 > 0 ? fill - 2 : 0, 1);
    }

    // Label at x, value right-aligned at the panel's inner edge.
    private void drawRow(Graphics g, int label, String value, int x, int y) {
        g.setColor(14858596);
        g.drawString(GameStrings.statusLabels[label], x, y, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xFFFFFF);
        g.drawString(value, panelX + panelWidth - 8, y, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * Raw key codes. Only back does anything: like the equipment and item tabs it resets the
     * shared tick and sets gameStage 0, which closes the whole in-game menu.
     */
    public final void handleKey(int keyCode) {
        int key = InputMapper.mapKey(keyCode);
        if (tick < 2) {
            return;
        }
        tick = 0;
        if (key == -7) {
            GameScreen2.frameCounter = 0;
            GameScreen2.gameStage = 0;
        }
    }

    public final void release() {
        portrait = null;
        owner = null;
    }
}

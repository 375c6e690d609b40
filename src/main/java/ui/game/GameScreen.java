/*
 * Runs the play screen of a stage. It builds an off-screen tile buffer, the tile map, the scene
 * actors and the hero for GameConfig.stage, and turns key presses into walking, firing, item use
 * and menu calls. Each tick it moves the hero, enemies, hero shots and turret or boss bullets, and
 * resolves contact damage, kills and dialogs. The static state field selects the mode that
 * onKeyPressed, tick and render all switch on: 0 free play, 1 dialog, 2 timed messages, 5 death
 * sequence, 6 menu panel. initScene must run before tick or render, because it creates the buffer,
 * map, scene and hero they use.
 */
package ui.game;

import abcd.GameCanvas;
import abcd.GameConfig;
import dialog.DialogState;
import elements.Actor;
import elements.ChainNode;
import elements.ElementList;
import elements.GameProgress;
import elements.Hero;
import elements.Hud;
import elements.Item;
import elements.MenuPanel;
import elements.SaveEntry;
import elements.Scene;
import elements.TileMap;
import elements.UnitTemplate;
import tools.GameStrings;
import tools.ImageDrawer;
import tools.InputMapper;
import tools.ScreenSize;
import tools.Util;
import ui.Screen;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The static fields state, frameCount, heroMoveResult and heldDirection belong to the class, so
 * they keep their values when another GameScreen is built. initScene resets state to 0 but leaves
 * heldDirection, frameCount and heroMoveResult as they were.
 */
public final class GameScreen extends Screen {
    public TileMap map = null;
    public Scene sceneData = null;
    public EventScript eventScript = null;
    /**
     * Mode shared by the key, tick and paint switches: 0 walking and fighting, 1 dialog box, 2
     * timed message list, 5 death sequence, 6 open MenuPanel. Values 3 and 4 ignore keys and add
     * nothing to the base frame. tick enters 5 by itself when GameProgress.hp drops to 0 or below.
     */
    public static int state = 0;
    public MenuPanel menuPanel = null;
    public Hero hero = null;
    public DialogState dialogBox = null;
    /**
     * Scratch cursor that collectVisibleElements and the tick loop overwrite as they walk the
     * actors. updateDialog hands it to eventScript.target, so it must point at the actor being
     * talked to right before updateDialog runs.
     */
    public Actor currentElement = null;
    /**
     * Off-screen image that map.render fills with tiles through the graphics field; render copies
     * it to the screen four times each frame.
     */
    private Image frameBuffer = null;
    public boolean dialogShown = false;
    public int bannerPhase = 0;
    /**
     * Ticks since initScene, which starts it at 2. A soft-key menu exit sets it to 0. The banner
     * moves once it passes 5 and shows once it passes 6, state 2 paces messages on multiples of
     * 15, and the glow and status icons are drawn from it.
     */
    public int tick = 0;
    /**
     * Counts every tick and is never reset here; the death animation advances only when it is
     * even, so one death frame lasts about two ticks.
     */
    public static int frameCount;
    /**
     * Last code returned by moveHero from hero.collide. Codes 0, 4 and 5 let the step stand, 4 and
     * 5 also raise and lower the hero, and 2 or 3 stand only when the hero is raised or lowered to
     * match. Every other code undoes the step. In tick, 11 to 50 go to eventScript.trigger, and 51
     * to 199 name a scene actor to talk to.
     */
    public static int heroMoveResult = 0;
    /**
     * Snapshot of the view and hero: [0] and [1] TileMap.scrollX and scrollY, [2] and [3] pixelX
     * and pixelY, [4] and [5] hero.x and hero.y, [6] hero frame. It is filled before leaving for a
     * menu or a talk, and read back by reloadMap and by resetMapAndHero when GameConfig.restoring
     * is set.
     */
    public int[] savedPosition = new int[7];
    /**
     * Damage-number sparks held in screen coordinates. tick updates each one and drops it when its
     * age reaches 4, and render paints them after the map offset is undone.
     */
    public ElementList effects = new ElementList();
    public Spark sparkCursor = null;
    /**
     * Mapped key code of the direction being walked: -1 up, -2 down, -3 left, -4 right, or 0 while
     * standing. tick moves the hero only while it is non-zero, and many paths zero it to stop
     * walking after a hit, a kill or a dialog. Fire works only while it is 0.
     */
    public static int heldDirection = 0;
    /**
     * Up to six lines shown in state 2. tick steps messageIndex through them and clears them all
     * once a slot is null or the index passes 5.
     */
    public String[] messages = new String[6];
    public int messageIndex = 0;
    public GameScreen2 game = null;
    public int bannerTimer = 0;
    public int bannerOffset = 0;
    public Graphics graphics = null;
    private Image deadImage = null;
    public Image cornerPanelImage = null;
    public Image softKeyImage = null;
    /**
     * Ticks spent in state 1. A dialog key is taken only once it reaches 4, and any key in state 1
     * resets it, so presses closer than four ticks apart are dropped.
     */
    public int waitTimer = 0;
    /**
     * Facing of the hero: 0 up, 1 down, 2 left, 3 right. Hero frames come in groups of five per
     * facing, so the standing frame is heroFacing * 5 and frame / 5 gives the facing back.
     */
    public int heroFacing = 0;
    /**
     * The fire key is ignored while this is 2 or less, and each accepted fire press sets it back
     * to 0.
     */
    public int actionTimer = 0;
    /**
     * Death timeline counter, advanced every second tick in state 5. At 5 sprites are cleared, at
     * 6 the dead image loads, above 10 render blacks the screen, and above 15 the end text and
     * wave prompt show and any key leaves for the menu.
     */
    int deathTimer = 0;
    /**
     * Centering offsets for maps narrower or shorter than the view. resetMapAndHero sets them only
     * in that case, so otherwise they stay 0; render translates by them around all map drawing.
     */
    int mapOffsetX;
    int mapOffsetY;
    /**
     * Actors and hero shots near the view, sorted by y. collectVisibleElements rebuilds it at the
     * start of each tick, and the collision loop and renderLayer read it.
     */
    public Vector visibleElements = new Vector();
    /**
     * Linked list of the hero's live projectiles. A shot leaves it on hitting a wall tile, a
     * bullet or an enemy, or on drifting more than 48 px outside the screen.
     */
    public ElementList heroShots = new ElementList();
    public Actor shotCursor = null;
    Image bulletImage = null;
    Image shellImage = null;
    /**
     * Tick counter shared by the turret and boss logic. The boss rerolls its direction when the
     * counter is a multiple of 20 and may relaunch a volley when it is a multiple of 10. A kill
     * sets it back to 0.
     */
    public int bossTimer = 0;
    /**
     * Bullets of the current turret or boss, one row per volley. Column 0 is the homing shell, and
     * the other columns are the spread shots placed at the shell when it bursts. The boss builds 5
     * rows of 9; the turret builds 4 rows of 5, whose last row is a separate fan. It is null when
     * no shooter is active.
     */
    Actor[][] bulletGrid = null;
    /**
     * Becomes 1 once updateBoss has built its grid, so that build runs only on the first visible
     * boss tick.
     */
    private int bossPhase = 0;
    /**
     * Horizontal offsets added to the hero's position for turret rows 0 to 2, so the three shells
     * aim 60 px left of, at, and 60 px right of the hero.
     */
    private int[] bulletOffsets = {-60, 0, 60};
    private String continueText = "请按任意键继续";
    /**
     * Measured once at construction; drawContinuePrompt subtracts half of it to center the prompt.
     */
    private int continueTextWidth = Util.stringWidth(continueText);
    /**
     * Vertical lift per character for the end prompt. drawContinuePrompt reads waveTable[waveIndex - i]
     * for character i of the seven-character text, so waveIndex must stay between 6 and the table
     * end; update runs it from 6 to 19 and wraps back to 6. At waveIndex 10, character 0 rises 3
     * px and character 3 rises 1; as the index grows, the bump moves right.
     */
    private int[] waveTable = {0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 3, 2, 1, 0, 0, 0, 0, 0, 0, 0};
    private int waveIndex = 6;

    /**
     * Only stores the canvas and the owning game; the image buffers, map, scene and hero are made
     * later by initScene.
     */
    public GameScreen(GameScreen2 gameScreen2, GameCanvas gameCanvas) {
        canvas = gameCanvas;
        game = gameScreen2;
    }

    /**
     * Only loadStep 0 does the setup, and it reports done at once. Any other step just advances
     * loadStep and reports not done.
     */
    public final boolean initScene() {
        switch (loadStep) {
            case 0:
                state = 0;
                eventScript = null;
                eventScript = new EventScript(game, this);
                // Buffer size in pixels: the view rounded down to whole tiles plus a margin of 72
                // px across and 96 px down. For example, with a 240 px width and a 24 px tile, the
                // width is 240 + 72 - 0 = 312.
                int imageWidth = ScreenSize.width + 48 + 24 - ScreenSize.width % TileMap.tileSize;
                int imageHeight = GameConfig.viewHeight + 48 + 48 - GameConfig.viewHeight % TileMap.tileSize;
                // The buffer is created and filled with black before resetMapAndHero, because that
                // call renders the tiles through the graphics field set here.
                frameBuffer = Image.createImage(imageWidth, imageHeight);
                graphics = frameBuffer.getGraphics();
                graphics.setColor(0);
                graphics.setClip(0, 0, imageWidth, imageHeight);
                graphics.fillRect(0, 0, imageWidth, imageHeight);
                // Runs after eventScript is built, because on a fresh entry it ends with
                // eventScript.start.
                resetMapAndHero(graphics);
                tick = 2;
                bannerOffset = 0;
                bannerPhase = 0;
                cornerPanelImage = Util.loadImage("/ui/10.png");
                softKeyImage = Util.loadImage("/ui/12.png");
                // Each stage entry starts with a reset HUD and the level-up sparks switched off.
                game.hud.reset();
                GameProgress.leveledUp = false;
                waitTimer = 0;
                return true;
        }
        loadStep++;
        return false;
    }

    public final void onKeyPressed(int keyCode) {
        // While ui.game.GameCanvas.verifyChecksum2() returns true, every key press is dropped.
        if (ui.game.GameCanvas.verifyChecksum2()) {
            return;
        }
        switch (state) {
            case 0:
                switch (InputMapper.mapKey(keyCode)) {
                    // Mapped -7 opens the game menu in submenu mode. The inSubmenu guard ignores
                    // the key once that mode is on. The view and hero are saved first, so
                    // reloadMap can put them back on return.
                    case -7:
                        if (game.gameMenu.inSubmenu) {
                            return;
                        }
                        savedPosition[0] = TileMap.scrollX;
                        savedPosition[1] = TileMap.scrollY;
                        savedPosition[2] = TileMap.pixelX;
                        savedPosition[3] = TileMap.pixelY;
                        savedPosition[4] = hero.x;
                        savedPosition[5] = hero.y;
                        savedPosition[6] = hero.frame;
                        tick = 0;
                        GameScreen2.frameCounter = 0;
                        heldDirection = 0;
                        game.gameMenu.cursorRow = 0;
                        game.gameMenu.gameBoard.release();
                        game.gameMenu.refreshList();
                        ui.game.GameCanvas.screenState = 10;
                        GameScreen2.gameStage = 2;
                        game.gameMenu.inSubmenu = true;
                        return;
                    // Mapped -6 saves the same snapshot and leaves for screenState 0 at gameStage
                    // 2, without marking a submenu.
                    case -6:
                        savedPosition[0] = TileMap.scrollX;
                        savedPosition[1] = TileMap.scrollY;
                        savedPosition[2] = TileMap.pixelX;
                        savedPosition[3] = TileMap.pixelY;
                        savedPosition[4] = hero.x;
                        savedPosition[5] = hero.y;
                        savedPosition[6] = hero.frame;
                        tick = 0;
                        GameScreen2.frameCounter = 0;
                        heldDirection = 0;
                        game.gameMenu.cursorRow = 0;
                        ui.game.GameCanvas.screenState = 0;
                        GameScreen2.gameStage = 2;
                        return;
                    // Mapped -5 and 53 (the key code for 5 in MIDP) both act as fire.
                    case -5:
                    case 53:
                        if (actionTimer <= 2) {
                            return;
                        }
                        // On stage 20, fire only shows tip 8.
                        if (GameConfig.stage == 20) {
                            game.hud.showTip(8);
                            return;
                        }
                        // Standing with slotIndex(26) in equipped[3] turns fire into a trip to
                        // stage 0 at entry 0. It costs 40 mp, or 20 with slotIndex(33) in
                        // equipped[4]. Short of mp, tip 5 shows and the press goes on to the
                        // normal cast below.
                        if (GameProgress.equipped[3] == GameProgress.slotIndex(26) && heldDirection == 0) {
                            int cost = 40;
                            if (GameProgress.equipped[4] == GameProgress.slotIndex(33)) {
                                cost = 20;
                            }
                            if (GameProgress.mp >= cost) {
                                // lastCost is recorded before mp is reduced by it. For example, 55
                                // mp with the 20 cost leaves 35.
                                GameProgress.lastCost = cost;
                                GameProgress.mp -= GameProgress.lastCost;
                                GameConfig.stage = 0;
                                GameConfig.entry = 0;
                                game.enterStage(0);
                                return;
                            }
                            game.hud.showTip(5);
                        }
                        // The timer reset and the time stamp happen for every fire press that gets
                        // this far, even while walking, when no cast follows.
                        actionTimer = 0;
                        game.mpRestoreTime = ui.game.GameCanvas.currentTime();
                        if (heldDirection == 0) {
                            // castMagic decides the outcome: 0 fires, 1, 2 and 6 show tips, 7
                            // starts the pause freeze, and other values do nothing.
                            switch (GameProgress.castMagic()) {
                                case 0:
                                    Actor shot = new Actor(Actor.projectileImage, 28, 25);
                                    switch (heroFacing) {
                                        case 0:
                                            // Shots start in world coordinates: the hero's screen
                                            // position plus pixelX and pixelY plus the scroll in
                                            // tiles times tileSize. Each facing adds its own small
                                            // offset and sets a 16 px per tick speed along its
                                            // axis. The heading codes are 3 up, 2 down, 0 left and
                                            // 1 right, and the hit code in tick tests heading 3.
                                            shot.setPosition(hero.x + TileMap.pixelX + TileMap.scrollX * TileMap.tileSize + 10,
                                                    hero.y + TileMap.pixelY + TileMap.scrollY * TileMap.tileSize);
                                            shot.dx = 0;
                                            shot.dy = -16;
                                            shot.heading = 3;
                                            hero.setFrame(1);
                                            break;
                                        case 1:
                                            shot.setPosition(hero.x + TileMap.pixelX + TileMap.scrollX * TileMap.tileSize + 6,
                                                    hero.y + TileMap.pixelY + TileMap.scrollY * TileMap.tileSize + 16);
                                            shot.dx = 0;
                                            shot.dy = 16;
                                            shot.heading = 2;
                                            hero.setFrame(7);
                                            break;
                                        case 2:
                                            shot.setPosition(hero.x + TileMap.pixelX + TileMap.scrollX * TileMap.tileSize,
                                                    hero.y + TileMap.pixelY + TileMap.scrollY * TileMap.tileSize + 26);
                                            shot.dx = -16;
                                            shot.dy = 0;
                                            shot.heading = 0;
                                            hero.setFrame(13);
                                            break;
                                        case 3:
                                            shot.setPosition(hero.x + TileMap.pixelX + TileMap.scrollX * TileMap.tileSize + 6,
                                                    hero.y + TileMap.pixelY + TileMap.scrollY * TileMap.tileSize + 26);
                                            shot.dx = 16;
                                            shot.dy = 0;
                                            shot.heading = 1;
                                            hero.setFrame(16);
                                            break;
                                    }
                                    // projectile = true sends this actor down the shot branch of
                                    // the tick loop. flagKey "0" must parse as an int, because
                                    // renderLayer calls Util.flagOf(Integer.parseInt(flagKey)) on
                                    // every visible entry.
                                    shot.setCollisionBox(0, 32, 19, 10);
                                    shot.setSequence(null);
                                    shot.visible = true;
                                    shot.projectile = true;
                                    shot.flagKey = "0";
                                    // collectVisibleElements adds the shot to visibleElements on
                                    // the next tick, and from then on it moves and hits there.
                                    heroShots.add(shot);
                                    return;
                                case 1:
                                    game.hud.showTip(4);
                                    return;
                                case 2:
                                    game.hud.showTip(5);
                                    return;
                                case 6:
                                    game.hud.showTip(6);
                                    return;
                                case 7:
                                    game.hud.startTimer();
                                    break;
                            }
                        }
                        return;
                    case -4:
                    case 54:
                        // Direction keys start walking; update moves the hero each tick while
                        // heldDirection is non-zero.
                        hero.setSequence(Hero.walkSequences[3]);
                        heldDirection = -4;
                        heroFacing = 3;
                        return;
                    case -3:
                    case 52:
                        hero.setSequence(Hero.walkSequences[2]);
                        heldDirection = -3;
                        heroFacing = 2;
                        return;
                    case -2:
                    case 56:
                        hero.setSequence(Hero.walkSequences[1]);
                        heldDirection = -2;
                        heroFacing = 1;
                        return;
                    case -1:
                    case 50:
                        hero.setSequence(Hero.walkSequences[0]);
                        heldDirection = -1;
                        heroFacing = 0;
                        return;
                    // Key 49 (the 1 key) uses one item 61 to set hp to maxHp, if store slot 11 is
                    // filled and no mp refill effect is playing. On stage 25 assignItem gives the
                    // item straight back. An empty slot shows tip 1, and a busy effect ignores the
                    // key.
                    case 49:
                        if (GameProgress.storeSlots[11] != -1 && !game.hud.mpRefillEffect) {
                            if (GameProgress.consumeItem(61, 1)) {
                                game.hud.clearParticles();
                                game.hud.hpRefillEffect = true;
                                game.hud.frameCount = 0;
                                // Each refill starts a fresh 20-slot particle array and turns
                                // spawning on for the HUD effect.
                                game.hud.particles = new Item[20];
                                game.hud.spawnEnabled = true;
                                GameProgress.hp = GameProgress.maxHp;
                                if (GameConfig.stage == 25) {
                                    GameProgress.assignItem(61, 1);
                                    return;
                                }
                                return;
                            }
                            return;
                        } else if (GameProgress.storeSlots[11] == -1) {
                            game.hud.showTip(1);
                            return;
                        } else {
                            return;
                        }
                    // Key 51 (the 3 key) mirrors key 49 for mana: store slot 13, item 63, mp set
                    // to maxMp, tip 3 when empty, and no use while the hp effect plays.
                    case 51:
                        if (GameProgress.storeSlots[13] != -1 && !game.hud.hpRefillEffect) {
                            if (GameProgress.consumeItem(63, 1)) {
                                game.hud.clearParticles();
                                game.hud.mpRefillEffect = true;
                                game.hud.frameCount = 0;
                                game.hud.particles = new Item[20];
                                game.hud.spawnEnabled = true;
                                GameProgress.mp = GameProgress.maxMp;
                                if (GameConfig.stage == 25) {
                                    GameProgress.assignItem(63, 1);
                                    return;
                                }
                                return;
                            }
                            return;
                        } else if (GameProgress.storeSlots[13] == -1) {
                            game.hud.showTip(3);
                            return;
                        } else {
                            return;
                        }
                    // Key 55 (the 7 key) toggles the HUD panel.
                    case 55:
                        game.hud.showPanel = !game.hud.showPanel;
                        return;
                    default:
                        return;
                }
            case 1:
                // In state 1 only select (-5 or 53) is passed on, and only once waitTimer is 4 or
                // more. The timer is cleared before the key check, so any early or other key still
                // restarts the wait.
                if (waitTimer < 4) {
                    return;
                }
                waitTimer = 0;
                if (keyCode != -5 && keyCode != 53) {
                    return;
                }
                if (dialogBox != null && dialogShown) {
                    eventScript.onKey(keyCode);
                    return;
                }
                return;
            // In state 2 any key advances the event script.
            case 2:
                eventScript.advance();
                return;
            case 3:
                return;
            case 4:
                return;
            // The death screen takes keys only after deathTimer passes 15, when the end text is
            // up; it then flags returnToMenu and switches the canvas to screen 3.
            case 5:
                if (deathTimer > 15) {
                    GameConfig.returnToMenu = true;
                    canvas.switchScreen(3);
                    return;
                }
                return;
            // Mapped 57 (the 9 key), -6, -7 or -5 close the panel and return to free play; other
            // keys are ignored.
            case 6:
                int action = InputMapper.mapKey(keyCode);
                if (action != 57 && action != -6 && action != -7 && action != -5) {
                    return;
                }
                menuPanel.visible = false;
                menuPanel.close();
                menuPanel = null;
                state = 0;
                return;
            default:
                return;
        }
    }

    public final void openPanel() {
        menuPanel = null;
        menuPanel = new MenuPanel(game);
        if (menuPanel != null) {
            // The panel opens at the hero's tile: pixel position plus the map origin, divided by
            // tileSize. For example, with hero.x 100, originX 20 and a 24 px tile, the column is
            // 5. Walking stops so the hero does not keep moving under the panel.
            menuPanel.open((hero.x + map.originX()) / TileMap.tileSize, (hero.y + map.originY()) / TileMap.tileSize);
            heldDirection = 0;
            state = 6;
        }
    }

    /**
     * Releasing fire while standing restores the standing frame after the shot frame. A release
     * stops walking only if it is the key recorded in heldDirection, so letting go of another key
     * does not halt the hero.
     */
    public final void onKeyReleased(int keyCode) {
        if (state == 0) {
            if (heldDirection == 0 && (keyCode == 53 || keyCode == -5)) {
                resetHeroFrame();
            }
            if (heldDirection != InputMapper.mapKey(keyCode)) {
                return;
            }
            // Only direction and fire codes get past here. Because the check above compares
            // heldDirection with the mapped code, a release that gets this far matches the key
            // being held. Direction releases set that direction's standing frame (0 up, 5 down, 10
            // left, 15 right) and stop the walk.
            if (keyCode == -1 || keyCode == -2 || keyCode == -3 || keyCode == -4 || keyCode == 50 || keyCode == 52 || keyCode == 54 || keyCode == 56 || keyCode == 53 || keyCode == -5) {
                switch (keyCode) {
                    case -4:
                    case 54:
                        hero.setSequence(null);
                        hero.setFrame(15);
                        break;
                    case -3:
                    case 52:
                        hero.setSequence(null);
                        hero.setFrame(10);
                        break;
                    case -2:
                    case 56:
                        hero.setSequence(null);
                        hero.setFrame(5);
                        break;
                    case -1:
                    case 50:
                        hero.setSequence(null);
                        hero.setFrame(0);
                        break;
                }
                heldDirection = 0;
            }
        } else if (state == 1) {
            resetHeroFrame();
        }
    }

    /**
     * Stops the animation and shows frame heroFacing * 5, the first frame of that facing's group;
     * a facing outside 0 to 3 leaves the hero unchanged.
     */
    public final void resetHeroFrame() {
        switch (heroFacing) {
            case 0:
                hero.setSequence(null);
                hero.setFrame(0);
                return;
            case 1:
                hero.setSequence(null);
                hero.setFrame(5);
                return;
            case 2:
                hero.setSequence(null);
                hero.setFrame(10);
                return;
            case 3:
                hero.setSequence(null);
                hero.setFrame(15);
                return;
            default:
                return;
        }
    }

    public final void render(Graphics g) {
        // Each frame starts from a black screen; color 0 is black.
        clearScreen(g, 0);
        // The map offset and a full-screen clip come first, so small maps appear centered inside a
        // black border.
        g.translate(mapOffsetX, mapOffsetY);
        g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
        // pixelX and pixelY are the scroll within one tile; shifting by them and back afterwards
        // moves the tiles smoothly between whole-tile redraws.
        g.translate(-TileMap.pixelX, -TileMap.pixelY);
        // The buffer is split at column bufferCol and row bufferRow, so it is drawn four times,
        // shifted by bufferCols and bufferRows tiles, and the pieces join into one picture. The
        // -tileSize places the buffer's one-tile border just off screen.
        g.drawImage(frameBuffer, -TileMap.tileSize - map.bufferCol * TileMap.tileSize, -TileMap.tileSize - map.bufferRow * TileMap.tileSize, 0);
        g.drawImage(frameBuffer, -TileMap.tileSize + (map.bufferCols - map.bufferCol) * TileMap.tileSize, -TileMap.tileSize - map.bufferRow * TileMap.tileSize, 0);
        g.drawImage(frameBuffer, -TileMap.tileSize - map.bufferCol * TileMap.tileSize, -TileMap.tileSize + (map.bufferRows - map.bufferRow) * TileMap.tileSize, 0);
        g.drawImage(frameBuffer, -TileMap.tileSize + (map.bufferCols - map.bufferCol) * TileMap.tileSize, -TileMap.tileSize + (map.bufferRows - map.bufferRow) * TileMap.tileSize, 0);
        g.translate(TileMap.pixelX, TileMap.pixelY);
        // Drawing order: actors behind the hero, the hero if on the ground, actors in front, then
        // map.paintOverlay. After that come raised actors behind, the hero if raised, and raised
        // actors in front. A raised hero therefore draws above the overlay layer, and a grounded
        // hero below it.
        renderLayer(g, false, false, hero);
        if (!hero.raised) {
            Hud.drawGlow(g, hero.x, hero.y, tick);
            hero.paint(g);
            game.hud.drawSparks(g);
            game.hud.renderEffectOverlay(g, tick);
            game.hud.renderStatusIcon(g, hero.x, hero.y, tick);
        }
        renderLayer(g, true, false, hero);
        map.paintOverlay(g);
        renderLayer(g, false, true, hero);
        if (hero.raised) {
            Hud.drawGlow(g, hero.x, hero.y, tick);
            hero.paint(g);
            game.hud.drawSparks(g);
            game.hud.renderEffectOverlay(g, tick);
            game.hud.renderStatusIcon(g, hero.x, hero.y, tick);
        }
        renderLayer(g, true, true, hero);
        // The map offset is undone here; sparks, sprites and the HUD are drawn in plain screen
        // coordinates.
        g.translate(-mapOffsetX, -mapOffsetY);
        Spark spark;
        // Walks the spark chain through next, casting each node to Spark for painting.
        for (ChainNode head = effects.head; head != null; head = spark.next) {
            spark = (Spark) head;
            spark.paintSpark(g);
        }
        g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
        game.paintSprites(g);
        game.hud.render(g);
        switch (state) {
            case 0:
                // The stage-name banner shows from the seventh tick until its slide-out finishes
                // (bannerPhase 3).
                if (tick > 6 && bannerPhase != 3) {
                    drawBanner(g);
                }
                // Screens 240 px tall or less use the smaller 39 by 18 corner frames placed 21 px
                // up; taller screens use 44 by 25 frames placed 28 px up. The soft-key icons sit
                // inside them.
                if (ScreenSize.height <= 240) {
                    ImageDrawer.drawFrame(g, cornerPanelImage, 0, 39, 18, 0, ScreenSize.height - 21);
                    ImageDrawer.drawFrame(g, cornerPanelImage, 1, 39, 18, ScreenSize.width - 39, ScreenSize.height - 21);
                    ImageDrawer.drawFrame(g, softKeyImage, 0, 29, 15, 5, ScreenSize.height - 19);
                    ImageDrawer.drawFrame(g, softKeyImage, 1, 29, 15, ScreenSize.width - 34, ScreenSize.height - 19);
                } else {
                    ImageDrawer.drawFrame(g, cornerPanelImage, 0, 44, 25, 0, ScreenSize.height - 28);
                    ImageDrawer.drawFrame(g, cornerPanelImage, 1, 44, 25, ScreenSize.width - 44, ScreenSize.height - 28);
                    ImageDrawer.drawFrame(g, softKeyImage, 0, 29, 15, 7, ScreenSize.height - 21);
                    ImageDrawer.drawFrame(g, softKeyImage, 1, 29, 15, ScreenSize.width - 36, ScreenSize.height - 21);
                }
                game.hud.renderProgressBar(g);
                return;
            case 1:
                if (dialogBox != null && dialogShown) {
                    eventScript.paintDialog(g);
                    return;
                }
                return;
            case 2:
                eventScript.paintMessages(g);
                return;
            case 3:
                return;
            case 5:
                // Anchors follow MIDP Graphics: 3 centers the dead image on both axes, 17 draws
                // the title from its top center, and color -1 gives white.
                if (deathTimer > 10) {
                    g.setColor(0);
                    g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
                    g.fillRect(0, 0, ScreenSize.width, ScreenSize.height);
                    if (deadImage != null) {
                        // deadImage is loaded only when deathTimer reaches 6, so the null check
                        // covers the ticks before that.
                        g.drawImage(deadImage, ScreenSize.centerX, ScreenSize.centerY, 3);
                    }
                    if (deathTimer > 15) {
                        g.setFont(Util.font);
                        g.setColor(-1);
                        g.drawString("游 戏 结 束", ScreenSize.centerX, 10, 17);
                        drawContinuePrompt(g);
                        return;
                    }
                    return;
                }
                return;
            case 6:
                if (menuPanel != null) {
                    menuPanel.paint(g);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Reveals the stage name from its middle. The name is split into two clip windows, each half
     * the text width. In the left window the text enters from the right edge moving left, and in
     * the right window it enters from the left edge moving right. For example, with a 60 px name
     * the left window spans x 10 to 40 and draws the text at 40 - bannerOffset, so an offset of 30
     * lines it up at x 10.
     */
    private void drawBanner(Graphics g) {
        int stringWidth = Util.font.stringWidth(GameStrings.mapNames[GameConfig.stage]);
        int height = Util.font.getHeight();
        g.setClip(10, 10, stringWidth / 2, height);
        g.setColor(-1);
        g.setFont(Util.font);
        g.drawString(GameStrings.mapNames[GameConfig.stage], (10 + (stringWidth / 2)) - bannerOffset, 10, 20);
        // The clip is reset to a fixed 240 by 320 area, not to ScreenSize.
        g.setClip(0, 0, 240, 320);
        g.setClip((stringWidth / 2) + 10, 10, stringWidth / 2, height);
        g.setColor(-1);
        g.setFont(Util.font);
        g.drawString(GameStrings.mapNames[GameConfig.stage], (10 - (stringWidth / 2)) + bannerOffset, 10, 20);
        g.setClip(0, 0, 240, 320);
    }

    public final void tick() {
        frameCount++;
        this.tick++;
        // Health is checked first each tick. Once hp is 0 or below, walking stops, state becomes
        // 5, and nothing else moves this tick.
        if (state != 5) {
            if (GameProgress.hp <= 0) {
                heldDirection = 0;
                state = 5;
                return;
            } else if (state == 6) {
                return;
            } else {
                // Canvas event code 20 during free play sends the hero at once to stage 7, entry
                // 0, and clears the code.
                if (game.canvas.eventCode == 20 && state == 0) {
                    GameConfig.stage = 7;
                    GameConfig.entry = 0;
                    game.canvas.eventCode = 0;
                    game.enterStage(0);
                    return;
                }
                // visibleElements is rebuilt before any movement or collision, so this tick works
                // on the current set of nearby actors.
                collectVisibleElements();
                if (this.tick > 5) {
                    updateBanner();
                }
                game.updateSprites();
                // After a level-up, the HUD keeps spawning and updating sparks every tick until
                // leveledUp is cleared elsewhere.
                if (GameProgress.leveledUp) {
                    game.hud.spawnSpark();
                    game.hud.updateSparks();
                }
            }
        }
        switch (state) {
            case 0:
                game.hud.update();
                // One step per tick at hero.speed. The scroll methods move the map or the hero,
                // undo blocked steps, and leave the collision code in heroMoveResult for the
                // checks below.
                if (heldDirection != 0) {
                    if (heldDirection == -1) {
                        scrollUp(hero.speed);
                    } else if (heldDirection == -2) {
                        scrollDown(hero.speed);
                    } else if (heldDirection == -3) {
                        scrollLeft(hero.speed);
                    } else if (heldDirection == -4) {
                        scrollRight(hero.speed);
                    }
                    hero.animate();
                    // Codes 2 to 10 end the move with nothing more. Codes 11 to 50 run a script
                    // trigger, show the standing frame and stop the walk. Codes 51 to 199 are
                    // actor keys: the view is saved, that scene actor becomes currentElement, and
                    // its talk starts.
                    if (heroMoveResult <= 1 || heroMoveResult >= 10) {
                        if (heroMoveResult > 10 && heroMoveResult < 51) {
                            eventScript.trigger(heroMoveResult);
                            if (heldDirection == -1) {
                                hero.setFrame(0);
                            } else if (heldDirection == -2) {
                                hero.setFrame(5);
                            } else if (heldDirection == -3) {
                                hero.setFrame(10);
                            } else if (heldDirection == -4) {
                                hero.setFrame(15);
                            }
                            heldDirection = 0;
                        } else if (heroMoveResult > 50 && heroMoveResult < 200) {
                            savedPosition[0] = TileMap.scrollX;
                            savedPosition[1] = TileMap.scrollY;
                            savedPosition[2] = TileMap.pixelX;
                            savedPosition[3] = TileMap.pixelY;
                            savedPosition[4] = hero.x;
                            savedPosition[5] = hero.y;
                            savedPosition[6] = hero.currentFrame();
                            // Scene actors are stored under their number as a string, so code 57
                            // looks up key "57".
                            this.currentElement = (Actor) sceneData.actors.get(Integer.toString(heroMoveResult));
                            updateDialog(true);
                            EventScript.rememberHero(hero);
                            heldDirection = 0;
                            return;
                        }
                    }
                } else if (hero.frame == 4 || hero.frame == 9 || hero.frame == 14 || hero.frame == 19) {
                    hero.setFrame(hero.frame - 4);
                } else if (hero.frame == 1 || hero.frame == 6 || hero.frame == 11 || hero.frame == 16) {
                    hero.setFrame(hero.frame - 1);
                }
                // The cursor moves to next before the spark is removed, so removing it does not
                // cut the walk short.
                sparkCursor = (Spark) effects.head;
                while (sparkCursor != null) {
                    Spark spark = sparkCursor;
                    sparkCursor.update();
                    sparkCursor = (Spark) sparkCursor.next;
                    if (spark.age == 4) {
                        effects.remove(spark);
                    }
                }
                break;
            case 1:
                // On stage 24, the dialog switches the canvas to screen 8 once flag 72 reads 2.
                if (GameConfig.stage == 24 && Util.flagOf(72) == 2) {
                    canvas.switchScreen(8);
                    return;
                }
                this.waitTimer++;
                if (dialogBox != null && dialogShown) {
                    eventScript.update();
                }
                break;
            case 2:
                // every 15 ticks advance to the next message; clear all once the list ends
                if (tick % 15 == 0 && (messages[messageIndex] == null || ++messageIndex > 5)) {
                    for (int i = 0; i < 6; i++) {
                        messages[i] = null;
                    }
                    messageIndex = 0;
                }
                break;
            case 5:
                // Every second tick the dying hero shows frame (deathTimer % 4) * 6, cycling
                // through 0, 6, 12 and 18.
                if (frameCount % 2 == 0) {
                    hero.setSequence(null);
                    hero.setFrame((deathTimer % 4) * 6);
                    deathTimer++;
                }
                // The steps are tested with equality, and deathTimer only changes on even
                // frameCount, so each step can run on two ticks in a row.
                if (deathTimer == 5) {
                    game.clearSprites();
                } else if (deathTimer == 6) {
                    deadImage = Util.loadImage("/game/dead.png");
                } else if (deathTimer > 15) {
                    waveIndex++;
                    if (waveIndex > waveTable.length - 1) {
                        waveIndex = 6;
                    }
                }
                break;
        }
        // The actor pass runs in states 0, 3 and 4. Dialog, messages and death skip it, and state
        // 6 has already returned.
        if (state != 5 && state != 2 && state != 1) {
            for (int i = 0; i < visibleElements.size(); i++) {
                this.currentElement = (Actor) visibleElements.elementAt(i);
                // Actor kinds as this loop treats them: below 100 talk on contact, 100 to 199
                // fight on contact, 200 is the turret, 201 the boss, 199 ends with a dialog
                // instead of a reward, and 1 to 3 never touch the hero. A scene flag of 5 takes an
                // actor out of fights, contact, movement and drawing.
                if (!this.currentElement.projectile) {
                    if (state != 1) {
                        // For a turret or boss, its update runs first, then each visible bullet is
                        // tested against the hero with the map origin moved 8 px up. A hit damages
                        // the hero through applyBulletHit.
                        if (this.currentElement.kind >= 200 && 5 != Util.flagOf(Integer.parseInt(this.currentElement.flagKey))) {
                            switch (this.currentElement.kind) {
                                case 200:
                                    updateTurret(this.currentElement);
                                    break;
                                case 201:
                                    updateBoss(this.currentElement);
                                    break;
                            }
                            if (bulletGrid != null) {
                                for (int row = 0; row < bulletGrid.length; row++) {
                                    for (int col = 0; col < bulletGrid[row].length; col++) {
                                        if (bulletGrid[row][col] != null && bulletGrid[row][col].visible
                                                && bulletGrid[row][col].touches(hero, map.originX(), map.originY() - 8)) {
                                            applyBulletHit(this.currentElement, bulletGrid[row][col]);
                                        }
                                    }
                                }
                            }
                        }
                        if (5 != Util.flagOf(Integer.parseInt(this.currentElement.flagKey)) && !this.currentElement.dead && this.currentElement.visible
                                && (this.currentElement.kind < 1 || this.currentElement.kind > 3) && this.currentElement.touches(hero, map.originX(), map.originY())) {
                            if (this.currentElement.kind >= 100) {
                                // touching holds last tick's contact, so a turret or boss deals
                                // contact damage once per new touch, not on every tick of overlap.
                                // The turret's own loss is 1, because applyResult raises a damage
                                // of 0 to 1.
                                if (this.currentElement.kind == 200 && !this.currentElement.touching) {
                                    this.currentElement.stats.hp = applyResult(1, this.currentElement.stats.maxHp, 0, this.currentElement.stats.hp, this.currentElement.stats.attack - GameProgress.defense);
                                } else if (this.currentElement.kind == 201 && !this.currentElement.touching) {
                                    this.currentElement.stats.hp = applyResult(1, this.currentElement.stats.maxHp, GameProgress.attack - this.currentElement.stats.defense, this.currentElement.stats.hp, this.currentElement.stats.attack - GameProgress.defense);
                                    game.spawnDrops(hero.x + 8, hero.y + 16);
                                } else if (this.currentElement.kind < 200) {
                                    updateElement(this.currentElement);
                                }
                                // A kill of kind 199 only opens dialog "1" and enters state 1,
                                // with no exp or gold.
                                if (this.currentElement.stats.hp <= 0) {
                                    this.currentElement.dead = true;
                                    if (this.currentElement.kind == 199) {
                                        this.currentElement.tracking = false;
                                        this.currentElement.dead = true;
                                        heldDirection = 0;
                                        GameProgress.recomputeMaxStats();
                                        dialogBox = null;
                                        dialogBox = new DialogState(this, null, 2, 1, 10);
                                        dialogBox.open("1", 0, 0, 60, 28, 33);
                                        dialogShown = true;
                                        state = 1;
                                        return;
                                    }
                                    // Exp comes from GameProgress.scaleByTier with the enemy's exp
                                    // and the hero and enemy levels; the gold shows through the
                                    // HUD coin counter. A turret or boss kill clears the counter.
                                    if (this.currentElement.kind < 200) {
                                        GameProgress.gainExp(GameProgress.scaleByTier(this.currentElement.stats.exp, GameProgress.level, this.currentElement.stats.level));
                                        GameProgress.addGold(this.currentElement.stats.gold);
                                        game.hud.coinTimer = 1;
                                        game.hud.coinGain = this.currentElement.stats.gold;
                                    } else {
                                        game.hud.coinTimer = 0;
                                        game.hud.coinGain = 0;
                                    }
                                    // A turret or boss kill releases every bullet and the grid.
                                    // Nulling both images lets updateTurret rebuild on its next
                                    // visible turret. Sprites and particles are cleared, and a
                                    // dialog opens in state 1.
                                    if (this.currentElement.kind >= 200) {
                                        bulletImage = null;
                                        shellImage = null;
                                        if (bulletGrid != null) {
                                            for (int row = 0; row < bulletGrid.length; row++) {
                                                for (int col = 0; col < bulletGrid[row].length; col++) {
                                                    bulletGrid[row][col].release();
                                                    bulletGrid[row][col] = null;
                                                }
                                            }
                                            bulletGrid = null;
                                        }
                                        bossTimer = 0;
                                        game.clearSprites();
                                        game.hud.clearParticles();
                                        System.gc();
                                        heldDirection = 0;
                                        resetHeroFrame();
                                        dialogBox = null;
                                        dialogBox = new DialogState(this, null, 2, 1, 10);
                                        dialogBox.open("1", 0, 0, 60, 28, 33);
                                        dialogShown = true;
                                        state = 1;
                                        return;
                                    }
                                }
                            } else if (!this.currentElement.touching) {
                                updateDialog(false);
                                heldDirection = 0;
                            }
                        } else {
                            // No contact this tick clears the hit flag, so a struck enemy can
                            // chase again.
                            this.currentElement.hit = false;
                        }
                    } else if (!this.currentElement.touching && this.currentElement.touches(hero, map.originX(), map.originY())) {
                        this.currentElement.talkStep = 0;
                    }
                    // Contact is stored after all checks, so the next tick can tell a new touch
                    // from a continuing one.
                    this.currentElement.touching = this.currentElement.touches(hero, map.originX(), map.originY());
                    // Kind 4 never moves, and neither do touching or locked actors. Enemies from
                    // 100 to 199 chase the hero unless the HUD timer is running or they were just
                    // hit; actors below 100 wander. Turret and boss movement is their own update's
                    // job.
                    if (this.currentElement.kind != 4 && !this.currentElement.touching && !this.currentElement.locked && 5 != Util.flagOf(Integer.parseInt(this.currentElement.flagKey))) {
                        if (this.currentElement.kind >= 100) {
                            if (!game.hud.timerActive && !this.currentElement.hit && !this.currentElement.dead && this.currentElement.kind < 200) {
                                this.currentElement.chase(map, hero);
                            }
                        } else {
                            this.currentElement.wander(map);
                        }
                    }
                } else {
                    // Hero shot branch. The shot moves first; a wall tile spawns drops at its
                    // screen position and removes it.
                    this.currentElement.update();
                    if (this.currentElement.collide(map.tiles, TileMap.tileSize, TileMap.tileSize, 0, TileMap.tileSize, 0) != 0) {
                        game.spawnDrops(this.currentElement.x - TileMap.pixelX - TileMap.scrollX * TileMap.tileSize + 8, this.currentElement.y - TileMap.pixelY - TileMap.scrollY * TileMap.tileSize + 8);
                        heroShots.remove(this.currentElement);
                    } else {
                        // A shot that meets any bullet of the grid is spent, and the method
                        // returns at once, skipping the rest of this tick's actors.
                        if (bulletGrid != null) {
                            for (int row = 0; row < bulletGrid.length; row++) {
                                for (int col = 0; col < bulletGrid[row].length; col++) {
                                    if (this.currentElement.hits(bulletGrid[row][col])) {
                                        game.spawnDrops(this.currentElement.x - TileMap.pixelX - TileMap.scrollX * TileMap.tileSize + 10, this.currentElement.y - TileMap.pixelY - TileMap.scrollY * TileMap.tileSize + 5);
                                        heroShots.remove(this.currentElement);
                                        return;
                                    }
                                }
                            }
                        }
                        // The first enemy the shot hits takes it; the break below stops the
                        // search. The eligible enemies it passes get their hit flag cleared.
                        for (int index = 0; index < visibleElements.size(); index++) {
                            Actor target = (Actor) visibleElements.elementAt(index);
                            if (target.kind >= 100 && !target.projectile && !target.topmost && 5 != Util.flagOf(Integer.parseInt(target.flagKey)) && !target.dead && target.visible && (target.kind < 1 || target.kind > 3)) {
                                if (!target.dead && this.currentElement.hits(target)) {
                                    target.hit = true;
                                    // A turret is hurt only by shots with heading 3, which are
                                    // fired upward; shots with other headings are still used up on
                                    // it.
                                    if (target.kind == 200) {
                                        if (this.currentElement.heading == 3) {
                                            // Shot damage is attack * 4 / 5 minus the target's
                                            // defense with slotIndex(24) in equipped[3], or 20
                                            // more with slotIndex(25). For example, attack 50 and
                                            // defense 10 give 30, or 50. With neither item, hp
                                            // stays as it was.
                                            if (GameProgress.equipped[3] == GameProgress.slotIndex(24)) {
                                                target.stats.hp = applyShotDamage(target.stats.maxHp, GameProgress.attack * 4 / 5 - target.stats.defense, target.stats.hp);
                                            } else if (GameProgress.equipped[3] == GameProgress.slotIndex(25)) {
                                                target.stats.hp = applyShotDamage(target.stats.maxHp, GameProgress.attack * 4 / 5 + 20 - target.stats.defense, target.stats.hp);
                                            }
                                            // The spark shows GameProgress.lastDamage, which
                                            // applyShotDamage sets just above, so it must follow that
                                            // call.
                                            this.effects.add(new Spark(target.x - TileMap.pixelX - TileMap.scrollX * TileMap.tileSize + target.width / 2,
                                                    target.y - TileMap.pixelY - TileMap.scrollY * TileMap.tileSize + TileMap.tileSize - target.height / 2, GameProgress.lastDamage));
                                        }
                                    } else {
                                        // Enemy hurt frames are 3 + facing * 4, so enemy sprites
                                        // have four frames per facing; for example, facing 2 shows
                                        // frame 11.
                                        target.setSequence(null);
                                        target.setFrame(3 + target.facing * 4);
                                        if (GameProgress.equipped[3] == GameProgress.slotIndex(24)) {
                                            target.stats.hp = applyShotDamage(target.stats.maxHp, GameProgress.attack * 4 / 5 - target.stats.defense, target.stats.hp);
                                        } else if (GameProgress.equipped[3] == GameProgress.slotIndex(25)) {
                                            target.stats.hp = applyShotDamage(target.stats.maxHp, GameProgress.attack * 4 / 5 + 20 - target.stats.defense, target.stats.hp);
                                        }
                                        this.effects.add(new Spark(target.x - TileMap.pixelX - TileMap.scrollX * TileMap.tileSize + target.width / 2,
                                                target.y - TileMap.pixelY - TileMap.scrollY * TileMap.tileSize + TileMap.tileSize - target.height, GameProgress.lastDamage));
                                    }
                                    game.spawnDrops(this.currentElement.x - TileMap.pixelX - TileMap.scrollX * TileMap.tileSize + 10, this.currentElement.y - TileMap.pixelY - TileMap.scrollY * TileMap.tileSize + 5);
                                    heroShots.remove(this.currentElement);
                                    // Kill handling here matches the contact branch: dialog for
                                    // 199, reward below 200, grid teardown and dialog for 200 and
                                    // up. The dead check stops a second reward.
                                    if (target.stats.hp <= 0 && !target.dead) {
                                        target.dead = true;
                                        if (target.kind == 199) {
                                            target.tracking = false;
                                            target.dead = true;
                                            heldDirection = 0;
                                            GameProgress.recomputeMaxStats();
                                            dialogBox = null;
                                            dialogBox = new DialogState(this, null, 2, 1, 10);
                                            dialogBox.open("1", 0, 0, 60, 28, 33);
                                            dialogShown = true;
                                            state = 1;
                                            return;
                                        }
                                        if (target.kind < 200) {
                                            GameProgress.gainExp(GameProgress.scaleByTier(target.stats.exp, GameProgress.level, target.stats.level));
                                            GameProgress.addGold(target.stats.gold);
                                            game.hud.coinTimer = 1;
                                            game.hud.coinGain = target.stats.gold;
                                        } else {
                                            game.hud.coinTimer = 0;
                                            game.hud.coinGain = 0;
                                        }
                                        if (target.kind >= 200) {
                                            bulletImage = null;
                                            shellImage = null;
                                            if (bulletGrid != null) {
                                                for (int row = 0; row < bulletGrid.length; row++) {
                                                    for (int col = 0; col < bulletGrid[row].length; col++) {
                                                        bulletGrid[row][col].release();
                                                        bulletGrid[row][col] = null;
                                                    }
                                                }
                                                bulletGrid = null;
                                            }
                                            bossTimer = 0;
                                            game.clearSprites();
                                            game.hud.clearParticles();
                                            System.gc();
                                            heldDirection = 0;
                                            resetHeroFrame();
                                            dialogBox = null;
                                            dialogBox = new DialogState(this, null, 2, 1, 10);
                                            dialogBox.open("1", 0, 0, 60, 28, 33);
                                            dialogShown = true;
                                            state = 1;
                                            return;
                                        }
                                    }
                                    break;
                                }
                                target.hit = false;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Frees the screen's images, the effect list, scene and map data and the HUD particles. After
     * this, effects is null, so this screen must not tick or render again.
     */
    public final void release() {
        if (menuPanel != null) {
            menuPanel = null;
        }
        frameBuffer = null;
        shellImage = null;
        effects.clear();
        effects = null;
        cornerPanelImage = null;
        softKeyImage = null;
        deadImage = null;
        game.clearSprites();
        game.hud.clearParticles();
        if (sceneData != null) {
            sceneData.release();
        }
        if (map != null) {
            map.release();
        }
        // Music is stopped and closed only when game.needMusicSwitch is set; otherwise it keeps
        // playing into the next screen.
        if (game.needMusicSwitch && GameConfig.music != null) {
            GameConfig.music.stop();
            GameConfig.music.close();
            GameConfig.music = null;
        }
        System.gc();
    }

    private int moveHero(int mode, int dx, int dy) {
        // Collision is tested after the move has been made. mode tells which way the step was
        // taken, 0 by map scroll or 1 by hero move, so the undo reverses the same one.
        int result = hero.collide(map.tiles, TileMap.tileSize, TileMap.tileSize, 0, map.originX(), map.originY());
        if ((!hero.raised || result != 2) && ((hero.raised || result != 3) && result != 0 && result != 4 && result != 5)) {
            // blocked: undo the step
            if (mode == 0) {
                map.scroll(-dx, -dy, result, graphics);
            } else {
                hero.move(-dx, -dy);
            }
        }
        return result;
    }

    private void resetMapAndHero(Graphics g) {
        sceneData = null;
        map = null;
        sceneData = new Scene();
        // Map size in tiles: columns are width / tileSize + 2, plus one for any remainder, and
        // rows are viewHeight / tileSize + 3, plus one. For example, a 240 by 300 view with 24 px
        // tiles gives 12 by 16.
        map = new TileMap(ScreenSize.width / TileMap.tileSize + 2 + (ScreenSize.width % TileMap.tileSize > 0 ? 1 : 0),
                GameConfig.viewHeight / TileMap.tileSize + 3 + (GameConfig.viewHeight % TileMap.tileSize > 0 ? 1 : 0));
        try {
            map.load("/script/map" + GameConfig.stage + ".bin");
            this.sceneData.load("/script/scene" + GameConfig.stage + ".bin");
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Restoring puts the saved scroll, position and frame back and takes the facing from frame
        // / 5. A fresh entry places the hero at the scene entry point instead.
        if (GameConfig.restoring) {
            TileMap.scrollX = savedPosition[0];
            TileMap.scrollY = savedPosition[1];
            TileMap.pixelX = savedPosition[2];
            TileMap.pixelY = savedPosition[3];
            hero = null;
            // Mission entry "15" with value 2 selects the second hero sheet; any other value uses
            // the first.
            if (((SaveEntry) GameScreen2.mission.entries.get("15")).value == 2) {
                hero = new Hero(Util.loadImage("/game/hero1.png"), 32, 48);
            } else {
                hero = new Hero(Util.loadImage("/game/hero.png"), 32, 48);
            }
            hero.setPosition(savedPosition[4], savedPosition[5]);
            hero.setCollisionBox(3, 30, 22, 12);
            hero.setSequence(null);
            hero.setFrame(savedPosition[6]);
            heroFacing = savedPosition[6] / 5;
        } else {
            // Each entry point holds a tile column, a tile row and a facing. The hero's screen x
            // is column * tileWidth - originX + tileSize, and its first frame is facing * 5.
            this.map.setStart(sceneData.entryPoints[GameConfig.entry][0], sceneData.entryPoints[GameConfig.entry][1]);
            int startX = sceneData.entryPoints[GameConfig.entry][0] * map.tileWidth - map.originX() + TileMap.tileSize;
            int startY = sceneData.entryPoints[GameConfig.entry][1] * map.tileHeight - map.originY();
            hero = null;
            if (((SaveEntry) GameScreen2.mission.entries.get("15")).value == 2) {
                hero = new Hero(Util.loadImage("/game/hero1.png"), 32, 48);
            } else {
                hero = new Hero(Util.loadImage("/game/hero.png"), 32, 48);
            }
            hero.setPosition(startX, startY);
            hero.setCollisionBox(3, 30, 22, 12);
            hero.setSequence(null);
            hero.setFrame(sceneData.entryPoints[GameConfig.entry][2] * 5);
            heroFacing = sceneData.entryPoints[GameConfig.entry][2];
        }
        dialogBox = null;
        dialogBox = new DialogState(this, null, 2, 0, 10);
        // Maps no taller than the view plus one tile are centered vertically. For example, 10 rows
        // with 24 px tiles are 192 px, and a 300 px view gives (324 - 192) >> 1 = 66. The width
        // check works the same way.
        if ((map.tiles.length - 2) * TileMap.tileSize <= GameConfig.viewHeight + TileMap.tileSize) {
            mapOffsetY = ((GameConfig.viewHeight + TileMap.tileSize) - ((map.tiles.length - 2) * TileMap.tileSize)) >> 1;
        }
        if ((map.tiles[0].length - 2) * TileMap.tileSize <= ScreenSize.width) {
            mapOffsetX = (ScreenSize.width - ((map.tiles[0].length - 2) * TileMap.tileSize)) >> 1;
        }
        // Tiles are drawn into the buffer now; render only copies the buffer.
        map.render(g);
        // A restore clears the flag and skips eventScript.start, so the stage's start script runs
        // only on a fresh entry.
        if (GameConfig.restoring) {
            GameConfig.restoring = false;
            return;
        }
        eventScript.start();
    }

    /**
     * Rebuilds the tile buffer and map after a menu, keeping the scene actors. It restores the
     * saved scroll, hero position and frame, stops walking, resets the buffer split to 0,0 and
     * redraws. It returns true in all cases, even when loading throws.
     */
    public final boolean reloadMap() {
        frameBuffer = Image.createImage(ScreenSize.width + 48, GameConfig.viewHeight + 48 + 24 - GameConfig.viewHeight % TileMap.tileSize);
        graphics = frameBuffer.getGraphics();
        graphics.setColor(0);
        graphics.setClip(0, 0, ScreenSize.width + 48, GameConfig.viewHeight + 48 + 24 - GameConfig.viewHeight % TileMap.tileSize);
        graphics.fillRect(0, 0, ScreenSize.width + 48, GameConfig.viewHeight + 48 + 24 - GameConfig.viewHeight % TileMap.tileSize);
        try {
            this.map.load("/script/map" + GameConfig.stage + ".bin");
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Position comes only from savedPosition, so it must hold the values saved when the menu
        // opened.
        TileMap.scrollX = savedPosition[0];
        TileMap.scrollY = savedPosition[1];
        TileMap.pixelX = savedPosition[2];
        TileMap.pixelY = savedPosition[3];
        hero = null;
        if (((SaveEntry) GameScreen2.mission.entries.get("15")).value == 2) {
            hero = new Hero(Util.loadImage("/game/hero1.png"), 32, 48);
        } else {
            hero = new Hero(Util.loadImage("/game/hero.png"), 32, 48);
        }
        hero.setPosition(savedPosition[4], savedPosition[5]);
        hero.setCollisionBox(3, 30, 26, 12);
        hero.setSequence(null);
        hero.setFrame(savedPosition[6]);
        heldDirection = 0;
        // The split point goes back to 0,0 because the whole buffer is redrawn, so render's four
        // copies line up again.
        this.map.bufferCol = 0;
        this.map.bufferRow = 0;
        this.map.render(graphics);
        return true;
    }

    private static void clearScreen(Graphics g, int color) {
        g.setColor(color);
        g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
        g.fillRect(0, 0, ScreenSize.width, ScreenSize.height);
    }

    /**
     * Starts a talk with currentElement. When begin returns true the script ends at once;
     * otherwise it moves to its next step, if there is one, and shows the dialog box if none is
     * open.
     */
    private void updateDialog(boolean fromTrigger) {
        this.eventScript.target = this.currentElement;
        if (this.eventScript.begin(hero, fromTrigger)) {
            this.eventScript.finish();
            return;
        }
        if (this.eventScript.hasNext()) {
            this.eventScript.next();
        }
        if (!this.dialogShown) {
            this.eventScript.showDialog();
        }
    }

    /**
     * While ui.game.GameCanvas.verifyChecksum0() returns true, the list from the last tick is kept
     * unchanged.
     */
    private void collectVisibleElements() {
        if (ui.game.GameCanvas.verifyChecksum0()) {
            return;
        }
        if (this.visibleElements != null) {
            this.visibleElements.removeAllElements();
        }
        // Actor i is looked up under key i + 51, so scene actors are numbered from 51 up, the same
        // range heroMoveResult reports.
        for (int i = 0; i < this.sceneData.actors.size(); i++) {
            this.currentElement = (Actor) this.sceneData.actors.get(Integer.toString(i + 51));
            // A dead actor counts respawnTimer on every collection and comes back with full hp
            // once it passes 200.
            if (this.currentElement.dead && ++this.currentElement.respawnTimer > 200) {
                this.currentElement.stats.hp = this.currentElement.stats.maxHp;
                this.currentElement.dead = false;
                this.currentElement.respawnTimer = 0;
            }
            // An actor is listed if it is alive, died within the last 7 collections, or has status
            // other than -1. Turrets and bosses are listed at any distance; others only within 48
            // px outside the screen.
            if ((!this.currentElement.dead || this.currentElement.respawnTimer <= 7 || this.currentElement.status != -1)
                    && (this.currentElement.kind >= 200
                    || (this.currentElement.y - TileMap.pixelY - TileMap.scrollY * TileMap.tileSize > -48
                    && this.currentElement.y - TileMap.pixelY - TileMap.scrollY * TileMap.tileSize < ScreenSize.height + 48
                    && this.currentElement.x - TileMap.pixelX - TileMap.scrollX * TileMap.tileSize > -48
                    && this.currentElement.x - TileMap.pixelX - TileMap.scrollX * TileMap.tileSize < ScreenSize.width + 48))) {
                // Actors below kind 100 are marked when the event script names them as quest giver
                // or quest target.
                this.currentElement.marked = this.currentElement.kind < 100 && (this.eventScript.isQuestGiver(this.currentElement) || this.eventScript.isQuestTarget(this.currentElement));
                // Insertion by y keeps drawing order: the actor goes before the first entry with y
                // at least its own, or before the first kind 3 entry, and is appended if neither
                // is found. For example, inserting y 30 into y 10, 50 puts it at index 1.
                if (this.visibleElements.size() != 0) {
                    // keep the list sorted by y for drawing order
                    int size = this.visibleElements.size();
                    for (int j = 0; j < size; j++) {
                        if (this.currentElement.y <= ((Actor) this.visibleElements.elementAt(j)).y || ((Actor) this.visibleElements.elementAt(j)).kind == 3) {
                            this.visibleElements.insertElementAt(this.currentElement, j);
                            break;
                        }
                        if (j == size - 1) {
                            this.visibleElements.addElement(this.currentElement);
                        }
                    }
                    continue;
                }
                this.visibleElements.addElement(this.currentElement);
            }
        }
        // Shots are sorted in the same way and also go before topmost entries. A shot more than 48
        // px off screen is removed, with the cursor moved on first.
        this.shotCursor = (Actor) heroShots.head;
        while (this.shotCursor != null) {
            if (this.shotCursor.y - TileMap.pixelY - TileMap.scrollY * TileMap.tileSize > -48
                    && this.shotCursor.y - TileMap.pixelY - TileMap.scrollY * TileMap.tileSize < ScreenSize.height + 48
                    && this.shotCursor.x - TileMap.pixelX - TileMap.scrollX * TileMap.tileSize > -48
                    && this.shotCursor.x - TileMap.pixelX - TileMap.scrollX * TileMap.tileSize < ScreenSize.width + 48) {
                if (this.visibleElements.size() != 0) {
                    int size = this.visibleElements.size();
                    for (int j = 0; j < size; j++) {
                        if (this.shotCursor.y <= ((Actor) this.visibleElements.elementAt(j)).y || ((Actor) this.visibleElements.elementAt(j)).kind == 3
                                || ((Actor) this.visibleElements.elementAt(j)).topmost) {
                            this.visibleElements.insertElementAt(this.shotCursor, j);
                            break;
                        }
                        if (j == size - 1) {
                            this.visibleElements.addElement(this.shotCursor);
                        }
                    }
                } else {
                    this.visibleElements.addElement(this.shotCursor);
                }
                this.shotCursor = (Actor) this.shotCursor.next;
            } else {
                Actor offscreen = this.shotCursor;
                this.shotCursor = (Actor) this.shotCursor.next;
                this.heroShots.remove(offscreen);
            }
        }
    }

    private void renderLayer(Graphics g, boolean front, boolean raisedPass, Hero heroSprite) {
        // Actor positions are world pixels, so the layer shifts by the full scroll (pixel offset
        // plus tiles times tileSize) and shifts back at the end.
        g.translate(-TileMap.pixelX - TileMap.scrollX * TileMap.tileSize, -TileMap.pixelY - TileMap.scrollY * TileMap.tileSize);
        for (int i = 0; i < visibleElements.size(); i++) {
            Actor actor = (Actor) visibleElements.elementAt(i);
            // A scene flag of 7 forces frame 1. Flag 5 hides the actor, and then a hidden kind 5
            // or kind 6 writes 1 or 0 into map.tiles at its cell, with +1 for the border ring.
            if (Util.flagOf(Integer.parseInt(actor.flagKey)) == 7) {
                actor.setFrame(1);
            }
            if (5 != Util.flagOf(Integer.parseInt(actor.flagKey)) && actor.visible) {
                // On stage 25, actors are held on frame 0 while the hero stands.
                if (GameConfig.stage == 25 && heldDirection == 0) {
                    actor.setFrame(0);
                }
                if (front) {
                    if (actor.kind == 2) {
                        continue;
                    }
                    // The split line is the hero's feet in world y: hero.y plus the scroll plus
                    // 48. Actors whose y + tileSize reaches it draw in front, together with kind 3
                    // and topmost ones; kind 2 never draws in front.
                    if (actor.y + TileMap.tileSize >= heroSprite.y + TileMap.pixelY + TileMap.scrollY * TileMap.tileSize + 48 || actor.kind == 3 || actor.topmost) {
                        if (raisedPass && actor.raised) {
                            actor.paint(g);
                        }
                        if (!raisedPass) {
                            actor.paint(g);
                        }
                    }
                } else {
                    // The back pass skips kind 3 and always draws kind 2, along with actors whose
                    // y + tileSize is at or above the hero's feet.
                    if (actor.kind == 3) {
                        continue;
                    }
                    if (actor.y + TileMap.tileSize <= heroSprite.y + TileMap.pixelY + TileMap.scrollY * TileMap.tileSize + 48 || actor.kind == 2) {
                        if (raisedPass && actor.raised) {
                            actor.paint(g);
                        }
                        if (!raisedPass) {
                            actor.paint(g);
                        }
                    }
                }
            } else if (actor.kind == 5) {
                // map.tiles has a one-cell border, so pixel cell (x / tileSize, y / tileSize) is
                // stored one row and one column in.
                map.tiles[actor.y / TileMap.tileSize + 1][actor.x / TileMap.tileSize + 1] = 1;
            } else if (actor.kind == 6) {
                map.tiles[actor.y / TileMap.tileSize + 1][actor.x / TileMap.tileSize + 1] = 0;
            }
            // Bullets are drawn with the turret or boss entry using the same feet line, and the
            // raised passes paint only raised bullets. They are drawn only while that shooter is
            // in the list.
            if (actor.kind >= 200 && actor.kind <= 204 && bulletGrid != null) {
                for (int row = 0; row < bulletGrid.length; row++) {
                    for (int col = 0; col < bulletGrid[row].length; col++) {
                        if (bulletGrid[row][col] != null && bulletGrid[row][col].visible) {
                            if (front) {
                                if (bulletGrid[row][col].y + TileMap.tileSize < heroSprite.y + TileMap.pixelY + TileMap.scrollY * TileMap.tileSize + 48) {
                                    continue;
                                }
                                if (raisedPass && bulletGrid[row][col].raised) {
                                    bulletGrid[row][col].paint(g);
                                }
                                if (raisedPass) {
                                    continue;
                                }
                            } else {
                                if (bulletGrid[row][col].y + TileMap.tileSize > heroSprite.y + TileMap.pixelY + TileMap.scrollY * TileMap.tileSize + 48) {
                                    continue;
                                }
                                if (raisedPass && bulletGrid[row][col].raised) {
                                    bulletGrid[row][col].paint(g);
                                }
                                if (raisedPass) {
                                    continue;
                                }
                            }
                            bulletGrid[row][col].paint(g);
                        }
                    }
                }
            }
        }
        g.translate(TileMap.pixelX + TileMap.scrollX * TileMap.tileSize, TileMap.pixelY + TileMap.scrollY * TileMap.tileSize);
    }

    /**
     * Banner timeline. bannerPhase 0 slides 3 px per tick up to half the name width, 1 holds for 20
     * ticks, 2 slides back 3 px per tick, and 3 stops. A 60 px name takes 10 + 20 + 10 = 40 ticks.
     */
    private void updateBanner() {
        int stringWidth = Util.font.stringWidth(GameStrings.mapNames[GameConfig.stage]);
        if (this.bannerPhase == 0) {
            this.bannerOffset += 3;
            if (this.bannerOffset >= stringWidth / 2) {
                this.bannerOffset = stringWidth / 2;
                this.bannerPhase = 1;
                this.bannerTimer = 0;
            }
        } else if (this.bannerPhase == 1) {
            this.bannerTimer++;
            if (this.bannerTimer >= 20) {
                this.bannerTimer = 0;
                this.bannerPhase = 2;
            }
        } else if (this.bannerPhase == 2) {
            this.bannerOffset -= 3;
            if (this.bannerOffset <= 0) {
                this.bannerOffset = 0;
                this.bannerPhase = 3;
            }
        }
    }

    private void updateElement(Actor actor) {
        // Walking into an enemy counts as an attack: its status is raised to at least 0, it is
        // marked hit, and a spark shows attack minus its defense.
        if (heldDirection != 0) {
            if (actor.status < 0) {
                actor.status = 0;
            }
            actor.hit = true;
            this.effects.add(new Spark(actor.x - TileMap.pixelX - TileMap.scrollX * TileMap.tileSize + actor.width / 2,
                    actor.y - TileMap.pixelY - TileMap.scrollY * TileMap.tileSize + TileMap.tileSize - actor.height, GameProgress.attack - actor.stats.defense));
        }
        // Offsets from the hero's world position to the enemy's top edge (y + tileSize - height)
        // and left edge; the perpendicular one decides between a glancing and a head-on hit.
        int distanceY = actor.y + TileMap.tileSize - actor.height - (hero.y + TileMap.pixelY + TileMap.scrollY * TileMap.tileSize);
        int distanceX = actor.x - (hero.x + TileMap.pixelX + TileMap.scrollX * TileMap.tileSize);
        int absY = Math.abs(distanceY);
        int absX = Math.abs(distanceX);
        // Enemy hurt frames are 3 + facing * 4.
        int hurtFrame = 3 + actor.facing * 4;
        switch (heldDirection) {
            case -4:
                // Walking right into an enemy that is to the hero's left lets the enemy strike
                // through resolveHit. The other walk cases test their own side the same way.
                if (actor.x < hero.x + TileMap.pixelX + TileMap.scrollX * TileMap.tileSize) {
                    resolveHit(actor);
                    heldDirection = 0;
                } else if (absY > 4) {
                    // Off-axis by more than 4 px: the enemy is pushed one step. If the push fails,
                    // the hero is moved back a step instead, and only the enemy takes damage.
                    actor.setSequence(null);
                    actor.setFrame(hurtFrame);
                    if (!actor.push(this.map, hero.speed, 0)) {
                        scrollLeft(hero.speed);
                    }
                    actor.stats.hp = applyResult(0, actor.stats.maxHp, GameProgress.attack - actor.stats.defense, actor.stats.hp, 0);
                } else {
                    // Head-on: the enemy is pushed hero.speed + 2, the hero is knocked back two
                    // steps and shows the group's last frame, walking stops, and both sides take
                    // damage. For example, with speed 4 the enemy moves 6 and the hero 8.
                    actor.setSequence(null);
                    actor.setFrame(hurtFrame);
                    actor.push(this.map, hero.speed + 2, 0);
                    scrollLeft(hero.speed * 2);
                    hero.setSequence(null);
                    hero.setFrame(19);
                    heldDirection = 0;
                    actor.stats.hp = applyResult(1, actor.stats.maxHp, GameProgress.attack - actor.stats.defense, actor.stats.hp, actor.stats.attack - GameProgress.defense);
                }
                this.game.spawnDrops(hero.x + 48, hero.y + 16 + distanceY);
                break;
            case -3:
                if (actor.x > hero.x + TileMap.pixelX + TileMap.scrollX * TileMap.tileSize) {
                    resolveHit(actor);
                    heldDirection = 0;
                } else if (absY > 4) {
                    actor.setSequence(null);
                    actor.setFrame(hurtFrame);
                    if (!actor.push(this.map, -hero.speed, 0)) {
                        scrollRight(hero.speed);
                    }
                    actor.stats.hp = applyResult(0, actor.stats.maxHp, GameProgress.attack - actor.stats.defense, actor.stats.hp, 0);
                } else {
                    actor.setSequence(null);
                    actor.setFrame(hurtFrame);
                    actor.push(this.map, -(hero.speed + 2), 0);
                    scrollRight(hero.speed * 2);
                    hero.setSequence(null);
                    hero.setFrame(14);
                    heldDirection = 0;
                    actor.stats.hp = applyResult(1, actor.stats.maxHp, GameProgress.attack - actor.stats.defense, actor.stats.hp, actor.stats.attack - GameProgress.defense);
                }
                this.game.spawnDrops(hero.x - 16, hero.y + 16 + distanceY);
                break;
            case -2:
                if (actor.y + TileMap.tileSize - actor.height < hero.y + TileMap.pixelY + TileMap.scrollY * TileMap.tileSize) {
                    resolveHit(actor);
                    heldDirection = 0;
                } else if (absX > 4) {
                    actor.setSequence(null);
                    actor.setFrame(hurtFrame);
                    if (!actor.push(this.map, 0, hero.speed)) {
                        scrollUp(hero.speed);
                    }
                    actor.stats.hp = applyResult(0, actor.stats.maxHp, GameProgress.attack - actor.stats.defense, actor.stats.hp, 0);
                } else {
                    actor.setSequence(null);
                    actor.setFrame(hurtFrame);
                    actor.push(this.map, 0, hero.speed + 2);
                    scrollUp(hero.speed * 2);
                    hero.setSequence(null);
                    hero.setFrame(9);
                    heldDirection = 0;
                    actor.stats.hp = applyResult(1, actor.stats.maxHp, GameProgress.attack - actor.stats.defense, actor.stats.hp, actor.stats.attack - GameProgress.defense);
                }
                this.game.spawnDrops(hero.x + 16 + distanceX, hero.y + 48);
                break;
            case -1:
                if (actor.y + TileMap.tileSize - actor.height > hero.y + TileMap.pixelY + TileMap.scrollY * TileMap.tileSize) {
                    resolveHit(actor);
                    heldDirection = 0;
                } else if (absX > 4) {
                    actor.setSequence(null);
                    actor.setFrame(hurtFrame);
                    if (!actor.push(this.map, 0, -hero.speed)) {
                        scrollDown(hero.speed);
                    }
                    actor.stats.hp = applyResult(0, actor.stats.maxHp, GameProgress.attack - actor.stats.defense, actor.stats.hp, 0);
                } else {
                    actor.setSequence(null);
                    actor.setFrame(hurtFrame);
                    actor.push(this.map, 0, -(hero.speed + 2));
                    scrollDown(hero.speed * 2);
                    hero.setSequence(null);
                    hero.setFrame(4);
                    heldDirection = 0;
                    actor.stats.hp = applyResult(1, actor.stats.maxHp, GameProgress.attack - actor.stats.defense, actor.stats.hp, actor.stats.attack - GameProgress.defense);
                }
                this.game.spawnDrops(hero.x + 16 + distanceX, hero.y - 8);
                break;
            // A standing hero touched by an enemy gets only the enemy's strike.
            case 0:
                resolveHit(actor);
                return;
            default:
                return;
        }
    }

    private void resolveHit(Actor actor) {
        // The hero is moved one step in the enemy's facing, the enemy steps back along its own dx
        // and dy, and the hero shows the knockback frame (9 for facing 0, 4 for 1, 19 for 2, 14
        // for 3).
        switch (actor.facing) {
            case 0:
                scrollUp(hero.speed);
                actor.push(this.map, -actor.dx, -actor.dy);
                hero.setSequence(null);
                hero.setFrame(9);
                this.game.spawnDrops(hero.x + 16, hero.y + 16);
                break;
            case 1:
                scrollDown(hero.speed);
                actor.push(this.map, -actor.dx, -actor.dy);
                hero.setSequence(null);
                hero.setFrame(4);
                this.game.spawnDrops(hero.x + 16, hero.y);
                break;
            case 2:
                scrollLeft(hero.speed);
                actor.push(this.map, -actor.dx, -actor.dy);
                hero.setSequence(null);
                hero.setFrame(19);
                this.game.spawnDrops(hero.x + 16, hero.y + 10);
                break;
            case 3:
                scrollRight(hero.speed);
                actor.push(this.map, -actor.dx, -actor.dy);
                hero.setSequence(null);
                hero.setFrame(14);
                this.game.spawnDrops(hero.x, hero.y + 10);
                break;
        }
        // The hero loses the enemy's attack minus defense. The enemy also loses 1, because
        // applyResult raises a damage of 0 to 1.
        actor.stats.hp = applyResult(1, actor.stats.maxHp, 0, actor.stats.hp, actor.stats.attack - GameProgress.defense);
    }

    private void applyBulletHit(Actor shooter, Actor bullet) {
        // The hero switches to the last frame of its current group unless already there; frame 10
        // is in group 2, so it becomes 14.
        if (hero.frame % 5 != 4) {
            int row = hero.frame / 5;
            hero.setSequence(null);
            hero.setFrame(4 + row * 5);
        }
        this.game.spawnDrops(hero.x + 8, hero.y + 10);
        heldDirection = 0;
        bullet.visible = false;
        // The shooter itself also loses 1 hp per bullet hit, because applyResult raises a damage
        // of 0 to 1.
        shooter.stats.hp = applyResult(1, shooter.stats.maxHp, 0, shooter.stats.hp, shooter.stats.attack - GameProgress.defense);
    }

    private void updateBoss(Actor boss) {
        if (boss.visible) {
            // First visible boss tick: 5 volleys of 9. Column 0 is a 24 px homing shell, and
            // columns 1 to 8 spread in eight directions at 10 px straight or 8 px diagonal. All
            // start at boss.x + 30, and only row 0's shell flies at first.
            if (this.bossPhase == 0) {
                this.bulletImage = Util.loadImage("/game/zidan1.png");
                this.shellImage = Util.loadImage("/game/boss_bull.png");
                this.bulletGrid = null;
                this.bulletGrid = new Actor[5][9];
                for (int i = 0; i < this.bulletGrid.length; i++) {
                    for (int i2 = 0; i2 < this.bulletGrid[i].length; i2++) {
                        if (i2 == 0) {
                            this.bulletGrid[i][i2] = new Actor(this.shellImage, 24, 24);
                            this.bulletGrid[i][i2].setCollisionBox(7, 7, 10, 10);
                        } else {
                            this.bulletGrid[i][i2] = new Actor(this.bulletImage, 20, 20);
                            this.bulletGrid[i][i2].setCollisionBox(5, 5, 10, 10);
                        }
                        this.bulletGrid[i][i2].setPosition(boss.x + 30, boss.y);
                        this.bulletGrid[i][i2].stats = new UnitTemplate(201);
                        this.bulletGrid[i][i2].setSequence(null);
                        if (i2 == 0) {
                            if (i == 0) {
                                this.bulletGrid[i][i2].tracking = true;
                                this.bulletGrid[i][i2].visible = true;
                            }
                        } else {
                            this.bulletGrid[i][i2].visible = false;
                            this.bulletGrid[i][i2].tracking = false;
                            switch (i2) {
                                case 1:
                                    this.bulletGrid[i][i2].dx = 0;
                                    this.bulletGrid[i][i2].dy = -10;
                                    break;
                                case 2:
                                    this.bulletGrid[i][i2].dx = 0;
                                    this.bulletGrid[i][i2].dy = 10;
                                    break;
                                case 3:
                                    this.bulletGrid[i][i2].dy = 0;
                                    this.bulletGrid[i][i2].dx = -10;
                                    break;
                                case 4:
                                    this.bulletGrid[i][i2].dy = 0;
                                    this.bulletGrid[i][i2].dx = 10;
                                    break;
                                case 5:
                                    this.bulletGrid[i][i2].dx = -8;
                                    this.bulletGrid[i][i2].dy = -8;
                                    break;
                                case 6:
                                    this.bulletGrid[i][i2].dx = 8;
                                    this.bulletGrid[i][i2].dy = -8;
                                    break;
                                case 7:
                                    this.bulletGrid[i][i2].dx = -8;
                                    this.bulletGrid[i][i2].dy = 8;
                                    break;
                                case 8:
                                    this.bulletGrid[i][i2].dx = 8;
                                    this.bulletGrid[i][i2].dy = 8;
                                    break;
                            }
                        }
                        // Each bullet aims at the hero's world position taken now; that target
                        // stays fixed while the bullet flies.
                        this.bulletGrid[i][i2].targetX = hero.x + TileMap.pixelX + TileMap.scrollX * TileMap.tileSize;
                        this.bulletGrid[i][i2].targetY = hero.y + TileMap.pixelY + TileMap.scrollY * TileMap.tileSize;
                    }
                }
                this.bossTimer = 0;
                this.bossPhase = 1;
            }
            // Homing shells steer 8 px per axis toward their target. A shell bursts when it comes
            // within 28 px above it, or when its x is within targetX to targetX + 16; the eight
            // spread shots then show at the shell's spot.
            if (this.bulletGrid != null) {
                for (int i3 = 0; i3 < this.bulletGrid.length; i3++) {
                    for (int i4 = 0; i4 < this.bulletGrid[i3].length; i4++) {
                        if (this.bulletGrid[i3][i4].tracking && this.bulletGrid[i3][i4].visible) {
                            // the homing shot bursts into the spread shots near its target
                            if (this.bulletGrid[i3][i4].y + 28 >= this.bulletGrid[i3][i4].targetY
                                    || this.bulletGrid[i3][i4].x >= this.bulletGrid[i3][i4].targetX && this.bulletGrid[i3][i4].x <= this.bulletGrid[i3][i4].targetX + 16) {
                                this.bulletGrid[i3][i4].visible = false;
                                for (int i5 = 1; i5 < this.bulletGrid[i3].length; i5++) {
                                    this.bulletGrid[i3][i5].setPosition(this.bulletGrid[i3][i4].x, this.bulletGrid[i3][i4].y);
                                    this.bulletGrid[i3][i5].visible = true;
                                }
                            }
                            if (this.bulletGrid[i3][i4].y + 16 < this.bulletGrid[i3][i4].targetY) {
                                this.bulletGrid[i3][i4].dy = 8;
                            } else {
                                this.bulletGrid[i3][i4].dy = -8;
                            }
                            if (this.bulletGrid[i3][i4].x > this.bulletGrid[i3][i4].targetX) {
                                this.bulletGrid[i3][i4].dx = -8;
                            } else {
                                this.bulletGrid[i3][i4].dx = 8;
                            }
                        }
                        // Visible bullets move by their speed and vanish on any wall tile.
                        if (this.bulletGrid[i3][i4].visible) {
                            this.bulletGrid[i3][i4].move(this.bulletGrid[i3][i4].dx, this.bulletGrid[i3][i4].dy);
                            if (this.bulletGrid[i3][i4].collide(this.map.tiles, TileMap.tileSize, TileMap.tileSize, 0, TileMap.tileSize, 0) != 0) {
                                this.bulletGrid[i3][i4].visible = false;
                            }
                        }
                    }
                }
            }
            // The boss rerolls its heading when bossTimer is a multiple of 20, moves 14 px
            // straight or 12 diagonally, and steps back and rerolls when it hits a wall.
            if (this.bossTimer % 20 == 0) {
                randomizeDirection(boss);
            }
            applyDirection(boss, 14, 12);
            boss.move(boss.dx, boss.dy);
            if (boss.collide(this.map.tiles, TileMap.tileSize, TileMap.tileSize, 0, TileMap.tileSize, 0) != 0) {
                boss.move(-boss.dx, -boss.dy);
                randomizeDirection(boss);
            }
            this.bossTimer++;
            // Every 10 ticks, the first row whose shell and first spread shot are both hidden
            // relaunches from boss.x + 60 at the hero's current position; the return limits this
            // to one row per launch.
            if (this.bossTimer % 10 == 0 && this.bulletGrid != null) {
                for (int i6 = 0; i6 < this.bulletGrid.length; i6++) {
                    if (!this.bulletGrid[i6][0].visible && !this.bulletGrid[i6][1].visible) {
                        this.bulletGrid[i6][0].setPosition(boss.x + 60, boss.y);
                        this.bulletGrid[i6][0].tracking = true;
                        this.bulletGrid[i6][0].visible = true;
                        this.bulletGrid[i6][0].targetX = hero.x + TileMap.pixelX + TileMap.scrollX * TileMap.tileSize;
                        this.bulletGrid[i6][0].targetY = hero.y + TileMap.pixelY + TileMap.scrollY * TileMap.tileSize;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Facing codes: 0 up, 1 down, 2 left, 3 right, 4 up-left, 5 up-right, 6 down-left, 7
     * down-right. Any other code leaves dx and dy as they were.
     */
    private static void applyDirection(Actor actor, int straightSpeed, int diagonalSpeed) {
        switch (actor.facing) {
            case 0:
                actor.dx = 0;
                actor.dy = -straightSpeed;
                return;
            case 1:
                actor.dx = 0;
                actor.dy = straightSpeed;
                return;
            case 2:
                actor.dx = -straightSpeed;
                actor.dy = 0;
                return;
            case 3:
                actor.dx = straightSpeed;
                actor.dy = 0;
                return;
            case 4:
                actor.dx = -diagonalSpeed;
                actor.dy = -diagonalSpeed;
                return;
            case 5:
                actor.dx = diagonalSpeed;
                actor.dy = -diagonalSpeed;
                return;
            case 6:
                actor.dx = -diagonalSpeed;
                actor.dy = diagonalSpeed;
                return;
            case 7:
                actor.dx = diagonalSpeed;
                actor.dy = diagonalSpeed;
                return;
            default:
                return;
        }
    }

    private static void randomizeDirection(Actor actor) {
        int roll = Util.random(100);
        // Rolls below 50 pick a vertical heading toward targetY: down (6, 7 or 1) when the actor
        // is above it, otherwise up (4, 5 or 0). The bands are below 17, 17 to 33, and the rest.
        if (roll < 50) {
            if (actor.y < actor.targetY) {
                if (roll < 17) {
                    actor.facing = 6;
                } else if (roll >= 17 && roll < 34) {
                    actor.facing = 7;
                } else {
                    actor.facing = 1;
                }
            } else if (roll < 17) {
                actor.facing = 4;
            } else if (roll >= 17 && roll < 34) {
                actor.facing = 5;
            } else {
                actor.facing = 0;
            }
        } else if (actor.x < actor.targetX) {
            // Rolls of 50 and up pick a horizontal heading toward targetX: 50 to 66 a diagonal, 67
            // to 83 the other diagonal, and 84 and up straight across.
            if (roll >= 50 && roll < 67) {
                actor.facing = 5;
            } else if (roll < 67 || roll >= 84) {
                actor.facing = 3;
            } else {
                actor.facing = 7;
            }
        } else if (roll >= 50 && roll < 67) {
            actor.facing = 4;
        } else if (roll < 67 || roll >= 84) {
            actor.facing = 2;
        } else {
            actor.facing = 6;
        }
    }

    /**
     * Does nothing while ui.game.GameCanvas.verifyChecksum2().
     */
    private void updateTurret(Actor turret) {
        if (ui.game.GameCanvas.verifyChecksum2()) {
            return;
        }
        // The turret grid is built only while both images are null, which is after a kill or on
        // the first visible tick. Rows 0 to 2 hold a 20 by 30 shell and four 8 px spread shots,
        // and row 0's shell starts flying. Row 3 holds five bullets, all visible from the start.
        if (turret.visible && bulletImage == null && shellImage == null) {
            bulletImage = Util.loadImage("/game/zidan.png");
            shellImage = Util.loadImage("/game/dan.png");
            bulletGrid = null;
            bulletGrid = new Actor[4][5];
            for (int i = 0; i < bulletGrid.length; i++) {
                for (int i2 = 0; i2 < bulletGrid[i].length; i2++) {
                    if (i < 3) {
                        if (i2 != 0) {
                            bulletGrid[i][i2] = new Actor(bulletImage, 20, 20);
                            bulletGrid[i][i2].setCollisionBox(3, 30, 10, 10);
                        } else {
                            bulletGrid[i][i2] = new Actor(shellImage, 20, 30);
                            bulletGrid[i][i2].setCollisionBox(3, 20, 10, 10);
                        }
                        bulletGrid[i][i2].setPosition(turret.x + 120, turret.y + 20);
                        bulletGrid[i][i2].setSequence(null);
                        if (i2 != 0) {
                            bulletGrid[i][i2].visible = false;
                            bulletGrid[i][i2].tracking = false;
                            switch (i2) {
                                case 1:
                                    bulletGrid[i][i2].dx = 0;
                                    bulletGrid[i][i2].dy = -8;
                                    break;
                                case 2:
                                    bulletGrid[i][i2].dx = 0;
                                    bulletGrid[i][i2].dy = 8;
                                    break;
                                case 3:
                                    bulletGrid[i][i2].dy = 0;
                                    bulletGrid[i][i2].dx = -8;
                                    break;
                                case 4:
                                    bulletGrid[i][i2].dy = 0;
                                    bulletGrid[i][i2].dx = 8;
                                    break;
                            }
                        } else if (i == 0) {
                            bulletGrid[i][i2].tracking = true;
                            bulletGrid[i][i2].visible = true;
                        }
                        // Rows 0 to 2 aim at the hero's x plus their bulletOffsets entry, so the
                        // three shells land in a line across the hero.
                        bulletGrid[i][i2].targetX = hero.x + TileMap.pixelX + TileMap.scrollX * TileMap.tileSize + bulletOffsets[i];
                        bulletGrid[i][i2].targetY = hero.y + TileMap.pixelY + TileMap.scrollY * TileMap.tileSize;
                    } else {
                        bulletGrid[i][i2] = new Actor(bulletImage, 20, 20);
                        bulletGrid[i][i2].setPosition(turret.x + 120, turret.y - 10);
                        bulletGrid[i][i2].visible = true;
                        bulletGrid[i][i2].setCollisionBox(3, 30, 10, 10);
                        bulletGrid[i][i2].setSequence(null);
                        bulletGrid[i][i2].targetX = hero.x + TileMap.pixelX + TileMap.scrollX * TileMap.tileSize;
                        bulletGrid[i][i2].targetY = hero.y + TileMap.pixelY + TileMap.scrollY * TileMap.tileSize;
                        bulletGrid[i][i2].age = 0;
                    }
                }
            }
            this.bossTimer = 0;
        }
        if (bulletGrid != null) {
            for (int i3 = 0; i3 < this.bulletGrid.length; i3++) {
                for (int i4 = 0; i4 < this.bulletGrid[i3].length; i4++) {
                    if (i3 < 3) {
                        // A shell steers at 4 px per axis while it is more than 28 px above its
                        // target and outside targetX to targetX + 16. Once inside, it stops and
                        // counts age, and bursts on the tick its age reaches 20.
                        if (bulletGrid[i3][i4].tracking && bulletGrid[i3][i4].visible) {
                            if (bulletGrid[i3][i4].y + 28 < bulletGrid[i3][i4].targetY
                                    && (bulletGrid[i3][i4].x < bulletGrid[i3][i4].targetX || bulletGrid[i3][i4].x > bulletGrid[i3][i4].targetX + 16)) {
                                if (bulletGrid[i3][i4].y + 16 < bulletGrid[i3][i4].targetY) {
                                    bulletGrid[i3][i4].dy = 4;
                                } else {
                                    bulletGrid[i3][i4].dy = -4;
                                }
                                if (bulletGrid[i3][i4].x > bulletGrid[i3][i4].targetX) {
                                    bulletGrid[i3][i4].dx = -4;
                                } else if (bulletGrid[i3][i4].x < bulletGrid[i3][i4].targetX) {
                                    bulletGrid[i3][i4].dx = 4;
                                }
                            } else if (bulletGrid[i3][i4].age == 20) {
                                // after waiting at the target, burst into the spread shots
                                game.spawnDrops(bulletGrid[i3][i4].x, bulletGrid[i3][i4].y);
                                bulletGrid[i3][i4].visible = false;
                                for (int i5 = 1; i5 < bulletGrid[i3].length; i5++) {
                                    bulletGrid[i3][i5].setPosition(bulletGrid[i3][i4].x, bulletGrid[i3][i4].y);
                                    bulletGrid[i3][i5].visible = true;
                                }
                                bulletGrid[i3][i4].age = 0;
                            } else {
                                // Stopped shells wait in place, one age step per tick.
                                bulletGrid[i3][i4].dy = 0;
                                bulletGrid[i3][i4].dx = 0;
                                bulletGrid[i3][i4].age = bulletGrid[i3][i4].age + 1;
                            }
                        }
                    } else {
                        // Row 3 fan: for ages 0 to 9, columns 1 to 4 drift 2 px outward on their
                        // axis. At age 10 each turns to 8 px per axis toward the hero's position
                        // at launch and keeps that speed.
                        if (bulletGrid[i3][i4].age == 10) {
                            if (bulletGrid[i3][i4].y + 16 < bulletGrid[i3][i4].targetY) {
                                bulletGrid[i3][i4].dy = 8;
                            } else {
                                bulletGrid[i3][i4].dy = -8;
                            }
                            if (bulletGrid[i3][i4].x >= bulletGrid[i3][i4].targetX) {
                                bulletGrid[i3][i4].dx = -8;
                            } else if (bulletGrid[i3][i4].x < bulletGrid[i3][i4].targetX) {
                                bulletGrid[i3][i4].dx = 8;
                            }
                        } else if (bulletGrid[i3][i4].age < 10) {
                            switch (i4) {
                                case 1:
                                    bulletGrid[i3][i4].dy = -2;
                                    break;
                                case 2:
                                    bulletGrid[i3][i4].dy = 2;
                                    break;
                                case 3:
                                    bulletGrid[i3][i4].dx = -2;
                                    break;
                                case 4:
                                    bulletGrid[i3][i4].dx = 2;
                                    break;
                            }
                        }
                        bulletGrid[i3][i4].age = bulletGrid[i3][i4].age + 1;
                    }
                    // Visible bullets move and vanish on wall tiles; frames animate only after age
                    // has left 0.
                    if (bulletGrid[i3][i4].visible) {
                        bulletGrid[i3][i4].move(bulletGrid[i3][i4].dx, bulletGrid[i3][i4].dy);
                        if (bulletGrid[i3][i4].collide(this.map.tiles, TileMap.tileSize, TileMap.tileSize, 0, TileMap.tileSize, 0) != 0) {
                            bulletGrid[i3][i4].visible = false;
                        }
                        if (bulletGrid[i3][i4].age != 0) {
                            bulletGrid[i3][i4].animate();
                        }
                    }
                }
            }
        }
        // Unlike the boss, the turret relaunches only when a whole group is clear: rows 0 to 2
        // together once every bullet in them is hidden, and row 3 once all five are.
        this.bossTimer++;
        if (bulletGrid != null && areFirstRowsIdle()) {
            for (int i6 = 0; i6 < bulletGrid.length && i6 < 3; i6++) {
                bulletGrid[i6][0].setPosition(turret.x + 120, turret.y + 20);
                bulletGrid[i6][0].tracking = true;
                bulletGrid[i6][0].visible = true;
                bulletGrid[i6][0].targetX = hero.x + TileMap.pixelX + TileMap.scrollX * TileMap.tileSize + bulletOffsets[i6];
                bulletGrid[i6][0].targetY = hero.y + TileMap.pixelY + TileMap.scrollY * TileMap.tileSize;
            }
        }
        if (bulletGrid != null && isBottomRowIdle()) {
            for (int i7 = 0; i7 < bulletGrid[3].length; i7++) {
                bulletGrid[3][i7].setPosition(turret.x + 120, turret.y - 10);
                bulletGrid[3][i7].visible = true;
                bulletGrid[3][i7].targetX = hero.x + TileMap.pixelX + TileMap.scrollX * TileMap.tileSize;
                bulletGrid[3][i7].targetY = hero.y + TileMap.pixelY + TileMap.scrollY * TileMap.tileSize;
                bulletGrid[3][i7].age = 0;
                bulletGrid[3][i7].dy = 0;
                bulletGrid[3][i7].dx = 0;
            }
        }
    }

    /**
     * Any visible spread shot in rows 0 to 2 counts, so a lingering shot delays the next
     * three-shell launch.
     */
    private boolean areFirstRowsIdle() {
        for (int i = 0; i < bulletGrid.length && i < 3; i++) {
            for (int i2 = 0; i2 < bulletGrid[i].length; i2++) {
                if (bulletGrid[i][i2].visible) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Row 3 relaunches only when all five fan bullets are hidden.
     */
    private boolean isBottomRowIdle() {
        for (int i = 0; i < bulletGrid[3].length; i++) {
            if (bulletGrid[3][i].visible) {
                return false;
            }
        }
        return true;
    }

    /**
     * Damage a hero shot deals. It is kept in lastDamage for the spark, and the new hp is returned
     * through damageEnemy. With slot 30 in equipped[4], >> binds looser than +, so damage becomes (d +
     * 3d) >> 1 = 2d, e.g. 10 gives 20. The clamp to at least 1 applies only without that item.
     */
    private static int applyShotDamage(int maxHp, int damage, int hp) {
        if (GameProgress.equipped[4] == GameProgress.slotIndex(30)) {
            damage = damage + damage * 3 >> 1;
        } else if (damage <= 0) {
            damage = 1;
        }
        GameProgress.lastDamage = damage;
        GameProgress.enemyHp = GameProgress.damageEnemy(maxHp, hp, damage);
        return GameProgress.enemyHp;
    }

    /**
     * Applies one exchange and returns the actor's new hp through damageEnemy. Mode 0: only the actor
     * takes damage, at least 1, times 1.5 with slot 31 (10 gives 15). Mode 1: the hero also takes
     * incoming, at least 1, which slot 32 cancels when Util.random(0, 100) gives 10 or less. Any
     * other mode changes nothing and returns the earlier enemyHp.
     */
    private int applyResult(int mode, int maxHp, int damage, int hp, int incoming) {
        // Any exchange while the hero stands sets game.lastTime to 0, whatever the mode.
        if (heldDirection == 0) {
            this.game.lastTime = 0L;
        }
        if (mode == 0) {
            if (damage <= 0) {
                damage = 1;
            }
            if (GameProgress.equipped[4] == GameProgress.slotIndex(31)) {
                damage = damage * 3 >> 1;
            }
            GameProgress.lastDamage = damage;
            GameProgress.enemyHp = GameProgress.damageEnemy(maxHp, hp, damage);
        } else if (mode == 1) {
            // The hero's loss is raised to at least 1 before the slot 32 roll and the shield, so
            // only those two can bring it to 0.
            if (incoming <= 0) {
                incoming = 1;
            }
            if (GameProgress.equipped[4] == GameProgress.slotIndex(32) && Util.random(0, 100) <= 10) {
                incoming = 0;
            }
            // with the shield on, mana absorbs the hit before health
            if (this.game.hud.shieldActive) {
                if (GameProgress.mp >= incoming) {
                    GameProgress.mp -= incoming;
                } else {
                    // Example: mp 5 and incoming 12 leave mp 0, hp down 7 and lastHpLoss 7. lastHpLoss
                    // records the hp loss only, so a fully absorbed hit leaves it as it was.
                    incoming -= GameProgress.mp;
                    GameProgress.mp = 0;
                    GameProgress.hp -= incoming;
                    GameProgress.lastHpLoss = incoming;
                }
            } else {
                GameProgress.hp -= incoming;
                GameProgress.lastHpLoss = incoming;
            }
            // The actor's damage then follows the same rules as mode 0: at least 1, times 1.5 with
            // slot 31.
            if (damage <= 0) {
                damage = 1;
            }
            if (GameProgress.equipped[4] == GameProgress.slotIndex(31)) {
                damage = damage * 3 >> 1;
            }
            GameProgress.lastDamage = damage;
            GameProgress.enemyHp = GameProgress.damageEnemy(maxHp, hp, damage);
        }
        return GameProgress.enemyHp;
    }

    /**
     * Places the prompt one character at a time, Util.charWidth apart, starting at centerX + 8
     * minus half the text width. Each character is drawn with anchor 33 (bottom, horizontal
     * center) and lifted by its waveTable entry.
     */
    private void drawContinuePrompt(Graphics g) {
        for (int i = 0; i < this.continueText.length(); i++) {
            g.setColor(-1);
            g.setFont(Util.font);
            g.drawString(this.continueText.substring(i, i + 1), ScreenSize.centerX + 8 + i * Util.charWidth - (this.continueTextWidth >> 1),
                    ScreenSize.height - 5 - this.waveTable[this.waveIndex - i], 33);
        }
    }

    /**
     * Touch input is ignored on this screen.
     */
    public final void onPointerPressed(int x, int y) {
    }

    public final void scrollUp(int step) {
        int mode;
        // Below the line centerY - tileSize, the hero sprite moves up. At or above it, the map
        // scrolls, and if map.scroll refuses at the edge the hero moves instead. For example, with
        // centerY 160 and a 24 px tile, hero.y 150 is past 136, so the hero moves.
        if (hero.y > ScreenSize.centerY - TileMap.tileSize || !map.scroll(0, -step, 0, graphics)) {
            hero.move(0, -step);
            mode = 1;
        } else {
            mode = 0;
        }
        // heroMoveResult is updated on every step, and updateLayer applies the raise and lower
        // codes.
        heroMoveResult = moveHero(mode, 0, -step);
        updateLayer(heroMoveResult);
    }

    /**
     * Mirrors scrollUp: the hero moves down while above the centre line, and the map scrolls only
     * once the hero reaches it.
     */
    public final void scrollDown(int step) {
        int mode;
        if (hero.y < ScreenSize.centerY - TileMap.tileSize || !map.scroll(0, step, 0, graphics)) {
            hero.move(0, step);
            mode = 1;
        } else {
            mode = 0;
        }
        heroMoveResult = moveHero(mode, 0, step);
        updateLayer(heroMoveResult);
    }

    /**
     * The horizontal line is centerX - 6: right of it the hero sprite moves left, otherwise the
     * map scrolls left or the hero moves if it cannot.
     */
    public final void scrollLeft(int step) {
        int mode;
        if (hero.x > ScreenSize.centerX - 6 || !map.scroll(-step, 0, 0, graphics)) {
            hero.move(-step, 0);
            mode = 1;
        } else {
            mode = 0;
        }
        heroMoveResult = moveHero(mode, -step, 0);
        updateLayer(heroMoveResult);
    }

    /**
     * Left of centerX - 6 the hero sprite moves right; otherwise the map scrolls, and the hero
     * moves if the map cannot.
     */
    public final void scrollRight(int step) {
        int mode;
        if (hero.x < ScreenSize.centerX - 6 || !map.scroll(step, 0, 0, graphics)) {
            hero.move(step, 0);
            mode = 1;
        } else {
            mode = 0;
        }
        heroMoveResult = moveHero(mode, step, 0);
        updateLayer(heroMoveResult);
    }

    /**
     * Code 4 raises the hero and 5 lowers it; other codes keep the level. The level decides the
     * draw order in render and which collision code blocks in moveHero.
     */
    private void updateLayer(int moveResult) {
        if (moveResult == 4) {
            hero.raised = true;
        } else if (moveResult == 5) {
            hero.raised = false;
        }
    }
}

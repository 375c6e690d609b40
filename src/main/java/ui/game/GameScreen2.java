/*
 * Owns the stage actor, in-game menu, shop, HUD and a list of particles, and passes each key,
 * pointer, paint and tick call to whichever of them the static gameStage selects. Loading works in
 * two ways. initScene moves forward one step per call: it creates the shared objects, then either
 * builds a new game or restores a save slot from the record store. enterStage switches to the
 * loading screen, and tick then rebuilds or reloads the stage over later frames before setting
 * gameStage back to 0. frameCounter is shared by all of these: tick advances it, the loading bar's
 * width comes from it, and updateSprites passes it to each particle.
 */
package ui.game;

import elements.Bullet;
import elements.ElementList;
import elements.Flags;
import elements.GameProgress;
import elements.Hud;
import elements.Item;
import elements.ItemCatalog;
import elements.Mission;
import elements.SaveEntry;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Game-side screen that routes input, painting and ticks by gameStage: 0 runs the stage actor, 1
 * shows the loading screen, 2 draws the in-game menu over the stage, 3 shows the shop and HUD.
 */
public final class GameScreen2 extends ui.Screen {

    private Vector dialogueLines;    // Wrapped lines of the loading tip
    private int pickedIndex;         // Index of selected tip message
    public boolean needMusicSwitch;  // Whether to play music after stage actor creation

    // Zone music groups — zones in the same group don't reload music
    private int[][] musicGroups = {
        { 0, 1, 2, 3, 4, 5, 6 },
        { 7, 8, 9, 10, 14, 15, 16, 24 },
        { 11, 12, 13, 17, 18, 21, 22, 23, 25 },
        { 19, 20 },
    };
    public long mpRestoreTime;           // MP restore reference time
    public long lastTime;           // Time of the last key release
    public long t;            // Current time
    public long deltaT;       // Elapsed time
    public ElementList dropDisplayList;  // Spawned effects to update and render
    public Bullet curParticle; // Current particle during iteration
    public Item[] dropList;

    public static int loadMode;  // 0: build a new stage, 1: reload the current map
    public static int gameStage; // Current game stage
    public static Mission mission;
    public static ItemCatalog config;
    public GameScreen stageScene;  // Stage actor
    public GameCanvas gameMenu; // In-game menu shown over the stage
    public ShopScreen shop;   // Shop opened by a talk
    public Hud hud;
    /**
     * Static and shared. Both enterStage and loadMission reset it to 0, and tick's loading steps
     * are keyed to its value.
     */
    public static int frameCounter;           // Frame counter

    /**
     * Only sets defaults. gameMenu and hud stay null until initScene step 0 calls initObjects, and
     * enterStage calls hud.reset, so initScene's first step must run before enterStage.
     */
    public GameScreen2(abcd.GameCanvas p) {
        dialogueLines = null;
        pickedIndex = 0;
        needMusicSwitch = false;
        mpRestoreTime = 0L;
        lastTime = 0L;
        t = 0L;
        deltaT = 0L;
        dropDisplayList = new ElementList();
        curParticle = null;
        dropList = new Item[30];
        stageScene = null;
        gameMenu = null;
        shop = null;
        hud = null;
        this.canvas = p;
    }

    // Runs one loading step per call; returns true once loading is finished.
    public final boolean initScene() {
        int i;

        // Steps without a case only count up, so the work is spread across calls. Step 0 must run
        // first, because it creates gameMenu, which steps 0 and 10 write into.
        switch (loadStep) {
        case 0:
            GameProgress.reset();
            initObjects();
            // Every flag is cleared here. A restore at step 10 then replaces the whole array.
            for (i = 0; i < Flags.values.length; i++) {
                Flags.values[i] = 0;
            }

            // For a new game, the start zone and a starting inventory are set here. When
            // restoring, step 10 supplies these instead.
            if (!abcd.GameConfig.restoring) {
                // startInLastZone sends one new game to zone 25 and then clears itself, so the
                // next new game starts at zone 0.
                if (abcd.GameConfig.startInLastZone) {
                    abcd.GameConfig.stage = 25;
                    abcd.GameConfig.entry = 0;
                    abcd.GameConfig.startInLastZone = false;
                } else {
                    abcd.GameConfig.stage = 0;
                    abcd.GameConfig.entry = 0;
                }

                // prevZone is the zone that tick's musicChanges compares the next stage against.
                abcd.GameConfig.prevZone = 0;
                abcd.rms.SaveStore store;
                int[][] slotInfo;
                (store = new abcd.rms.SaveStore()).open(0);
                // A null result means the slot holds no save, and its summary in gameMenu is left as
                // it was.
                if ((slotInfo = store.readStats()) != null) {
                    // This uses the same row layout as the full restore at step 10: [1][0] is the
                    // level, [0][3] is the HP, and row 2 is kept whole.
                    gameMenu.levels[0] = slotInfo[1][0];
                    gameMenu.slotHp[0] = slotInfo[0][3];
                    gameMenu.slots[0] = slotInfo[2];
                }

                // The same store object reads slot 1 after its slot field is changed.
                store.slot = 1;
                if ((slotInfo = store.readStats()) != null) {
                    gameMenu.levels[1] = slotInfo[1][0];
                    gameMenu.slotHp[1] = slotInfo[0][3];
                    gameMenu.slots[1] = slotInfo[2];
                }

                store.close();
                // recalculateStats runs after the equipped entries are set, so it sees them.
                GameProgress.assignItem(61, 5);
                GameProgress.assignItem(63, 5);
                GameProgress.assignItem(12, 1);
                GameProgress.assignItem(16, 1);
                GameProgress.assignItem(20, 1);
                GameProgress.assignItem(24, 1);
                GameProgress.assignItem(25, 1);
                GameProgress.assignItem(26, 1);
                GameProgress.equipped[0] = 0;
                GameProgress.equipped[1] = 5;
                GameProgress.equipped[2] = 10;
                GameProgress.recalculateStats();
            }
            break;

        // The old stage actor must leave before it is replaced. loadMission also resets gameStage
        // and frameCounter to 0.
        case 5:
            loadMission();
            if (stageScene != null) {
                stageScene.release();
            }

            stageScene = null;
            stageScene = new GameScreen(this, this.canvas);
            break;
        case 10:
            if (abcd.GameConfig.restoring) {
                abcd.rms.SaveStore store;
                int[] slotData;
                (store = new abcd.rms.SaveStore()).open(abcd.GameConfig.slot);
                slotData = store.readHeader();
                // The header's first value becomes both stage and prevZone, so the restored zone
                // also counts as the previous one.
                abcd.GameConfig.prevZone = abcd.GameConfig.stage = slotData[0];
                // Header values 1 to 7 map in order to savedPosition 0 to 6. For example,
                // slotData[1] goes to savedPosition[0].
                stageScene.savedPosition[0] = slotData[1];
                stageScene.savedPosition[1] = slotData[2];
                stageScene.savedPosition[2] = slotData[3];
                stageScene.savedPosition[3] = slotData[4];
                stageScene.savedPosition[4] = slotData[5];
                stageScene.savedPosition[5] = slotData[6];
                stageScene.savedPosition[6] = slotData[7];
                GameProgress.itemSlots = store.readItems();
                GameProgress.storeSlots = store.readStore();
                // Restored fields come from rows 0, 1, 3 and 4 of this table. Row 2 is only copied
                // into the gameMenu slot summaries below.
                int[][] statsData = store.readStats();
                GameProgress.potions = statsData[0][4];
                GameProgress.defenseBonus = statsData[0][5];
                GameProgress.level = statsData[1][0];
                GameProgress.attackBonus = statsData[1][1];
                GameProgress.equipped[0] = statsData[1][2];
                GameProgress.equipped[1] = statsData[1][3];
                GameProgress.equipped[2] = statsData[1][4];
                GameProgress.equipped[3] = statsData[1][5];
                GameProgress.equipped[4] = statsData[3][3];
                GameProgress.equipped[5] = statsData[3][4];
                GameProgress.equipped[6] = statsData[3][5];
                GameProgress.bonusStats[0] = statsData[3][0];
                GameProgress.bonusStats[1] = statsData[3][1];
                GameProgress.bonusStats[2] = statsData[3][2];
                GameProgress.bonusStats[3] = statsData[4][2];
                GameProgress.gold = statsData[0][0];
                GameProgress.exp = statsData[0][1];
                GameProgress.lifePotions = statsData[0][2];
                GameProgress.flowers = statsData[4][0];
                GameProgress.hp = statsData[0][3];
                GameProgress.mp = statsData[4][1];
                GameProgress.maxHp = statsData[4][3];
                GameProgress.maxMp = statsData[4][4];
                // The table starts at level 28. For example, level 30 reads expTable[2]. The saved
                // level must therefore be at least 28 and fall within the table.
                GameProgress.nextExp = GameProgress.expTable[GameProgress.level - 28];
                GameProgress.applyEquipment();
                int[][] saveData = store.readMissionState();
                // The mission entry keyed by the string i+1 gets saved value i. For example,
                // saveData[0][0] goes to entry "1". Each such key must exist in mission.entries.
                for (i = 0; i < saveData[0].length; i++) {
                    ((SaveEntry) mission.entries.get(Integer.toString(i + 1))).value = saveData[0][i];
                }
                // The saved array itself becomes the flag array, replacing the one that step 0
                // zeroed.
                Flags.values = saveData[1];
                // After the chosen slot is loaded, both slot summaries are reread for gameMenu.
                store.slot = 0;
                int[][] slotInfoA;
                if ((slotInfoA = store.readStats()) != null) {
                    gameMenu.levels[0] = slotInfoA[1][0];
                    gameMenu.slotHp[0] = slotInfoA[0][3];
                    gameMenu.slots[0] = slotInfoA[2];
                }

                store.slot = 1;
                int[][] slotInfoB;
                if ((slotInfoB = store.readStats()) != null) {
                    gameMenu.levels[1] = slotInfoB[1][0];
                    gameMenu.slotHp[1] = slotInfoB[0][3];
                    gameMenu.slots[1] = slotInfoB[2];
                }

                store.close();
            }
            break;
        case 13:
            playStageMusic();
            break;
        // This falls through into case 16. Step 15 runs the stage actor's setup and returns true
        // at once, leaving loadStep at 15.
        case 15:
            stageScene.initScene();
        case 16:
            return true;
        }

        // This is reached only by steps that did not return. For example, a call at step 4 does
        // nothing else and leaves loadStep at 5 for the next call.
        loadStep++;
        return false;
    }

    /**
     * A load failure is only printed. The counter and stage resets below still happen.
     */
    private static void loadMission() {
        try {
            mission = new Mission();
            mission.load("/script/mission.bin");
        } catch (Exception e) {
            e.printStackTrace();
        }

        frameCounter = 0;
        gameStage = 0;
    }

    /**
     * Stage 1 (loading) ignores keys.
     */
    public final void onKeyPressed(int k) {
        if (gameStage == 0) {
            stageScene.onKeyPressed(k);
        } else if (gameStage == 2) {
            gameMenu.onKey(k);
        } else if (gameStage == 3) {
            shop.onKeyPressed(k);
        }
    }

    /**
     * Only the stage actor receives releases. The menu and shop are sent presses only.
     */
    public final void onKeyReleased(int k) {
        if (gameStage == 0) {
            stageScene.onKeyReleased(k);
            // The release time is recorded only when heldDirection is 0.
            if (GameScreen.heldDirection == 0) {
                lastTime = GameCanvas.currentTime();
            }
        }
    }

    /**
     * Two corner areas 44 px wide and 25 px high at the bottom of the screen act as soft keys for
     * the active handler: the left area sends -6 and the right sends -7. Taps anywhere else, and
     * all taps during loading, are ignored. For example, on a screen 320 px high the left area
     * runs from x 0 to 44 and y 295 to 320.
     */
    public final void onPointerPressed(int x, int y) {
        if (gameStage == 0) {
            if (tools.Util.inRect(x, y, 0, tools.ScreenSize.height - 25, 44,
                    tools.ScreenSize.height)) {
                stageScene.onKeyPressed(-6);
            } else if (tools.Util.inRect(x, y, tools.ScreenSize.width - 44,
                    tools.ScreenSize.height - 25,
                    tools.ScreenSize.width, tools.ScreenSize.height)) {
                stageScene.onKeyPressed(-7);
            }
        } else if (gameStage == 2) {
            if (tools.Util.inRect(x, y, 0, tools.ScreenSize.height - 25, 44,
                    tools.ScreenSize.height)) {
                gameMenu.onKey(-6);
            } else if (tools.Util.inRect(x, y, tools.ScreenSize.width - 44,
                    tools.ScreenSize.height - 25,
                    tools.ScreenSize.width, tools.ScreenSize.height)) {
                gameMenu.onKey(-7);
            }
        } else if (gameStage == 3) {
            if (tools.Util.inRect(x, y, 0, tools.ScreenSize.height - 25, 44,
                    tools.ScreenSize.height)) {
                shop.onKeyPressed(-6);
            } else if (tools.Util.inRect(x, y, tools.ScreenSize.width - 44,
                    tools.ScreenSize.height - 25,
                    tools.ScreenSize.width, tools.ScreenSize.height)) {
                shop.onKeyPressed(-7);
            }
        }

    }

    public final void render(Graphics g) {
        if (gameStage == 0) {
            stageScene.render(g);
        } else if (gameStage == 2) {
            // The stage is drawn first, so the menu appears on top of it.
            stageScene.render(g);
            gameMenu.renderState(g);
        } else if (gameStage == 3) {
            // shop can still be null here, but hud is drawn without a check.
            if (shop != null) {
                shop.render(g);
            }

            hud.render(g);
        } else if (gameStage == 1) {
            // Loading screen: a black fill, the loading word, a two-pass progress bar, then the
            // wrapped tip.
            g.setColor(0);
            g.fillRect(0, 0, tools.ScreenSize.width, tools.ScreenSize.height);
            g.drawImage(tools.GameStrings.loadingWordImage, 2,
                    tools.ScreenSize.height - 107, 20);

            int line;
            int lI;
            // Background pass: each copy is drawn 10 px above the clip, so rows 10 to 19 of the
            // image show across the full width. Five copies placed 68 px apart span 340 px.
            for (lI = 0; lI < 5; lI++) {
                g.setClip(0, tools.ScreenSize.height - 95, tools.ScreenSize.width, 10);
                g.drawImage(tools.GameStrings.loadingImage, lI * 68,
                        tools.ScreenSize.height - 95 - 10, 20);
            }

            // Fill pass: the image's top 10 rows show, with the clip widening by width/10 per
            // frame. On a 240 px screen that is 24 px per frame, full at frameCounter 10.
            for (lI = 0; lI < 5; lI++) {
                g.setClip(0, tools.ScreenSize.height - 95,
                        tools.ScreenSize.width / 10 * frameCounter, 10);
                g.drawImage(tools.GameStrings.loadingImage, lI * 68,
                        tools.ScreenSize.height - 95, 20);
            }

            // The clip is reset to the full screen so the tip text is not cut off by the bar's
            // clip.
            g.setClip(0, 0, tools.ScreenSize.width, tools.ScreenSize.height);
            if (dialogueLines != null) {
                g.setColor(16777215);
                g.setFont(tools.Util.font);

                // Tip lines start 5 px from the left at height-83, one lineHeight apart.
                for (line = 0; line < dialogueLines.size(); ++line) {
                    g.drawString((String) dialogueLines.elementAt(line), 5,
                            tools.ScreenSize.height - 83
                                    + line * tools.Util.lineHeight, 20);
                }
            }

        }
    }

    /**
     * Starts a load. The tip is wrapped to width-10 to match its 5 px left margin. Clearing
     * keyState drops keys held across the switch, and mpRestoreTime restarts the MP timer.
     */
    public final void enterStage(int mode) {
        frameCounter = 0;
        pickedIndex =
                tools.Util.random(0, tools.GameStrings.tipMessages.length - 1);
        dialogueLines = null;
        dialogueLines = new Vector();
        tools.Util.wrapText(dialogueLines,
                tools.GameStrings.tipMessages[pickedIndex],
                tools.ScreenSize.width - 10, 0);
        // With frameCounter at 0, tick's loading timeline starts from its first step.
        gameStage = 1;
        loadMode = mode;
        hud.reset();
        abcd.GameCanvas.keyState = 0;
        mpRestoreTime = GameCanvas.currentTime();
    }

    public final void tick() {
        if (gameStage == 0) {
            stageScene.tick();
            // HP regenerates only while no direction is held.
            if (GameScreen.heldDirection == 0) {
                hud.regenerateHp();
            }
        } else if (gameStage == 3) {
            if (shop != null) {
                shop.tick();
            }
        } else if (gameStage == 2) {
            if (gameMenu != null) {
                gameMenu.update();
            }
        } else if (gameStage == 1) {
            // After enterStage resets frameCounter, a value of 2 decides the music and releases
            // the old actor, and 3 creates the new one. From 16 onward, each tick calls initScene
            // until it returns true. Only then is music switched, if needed, and the stage shown.
            if (loadMode == 0) {
                if (frameCounter == 2) {
                    needMusicSwitch = musicChanges(abcd.GameConfig.stage,
                            abcd.GameConfig.prevZone);
                    if (stageScene != null) {
                        stageScene.release();
                    }
                } else if (frameCounter == 3) {
                    stageScene = null;
                    stageScene = new GameScreen(this, this.canvas);
                } else if (frameCounter > 15 && stageScene.initScene()) {
                    if (needMusicSwitch) {
                        playStageMusic();
                    }

                    gameStage = 0;
                }
            } else if (loadMode == 1 && frameCounter > 15 && stageScene.reloadMap()) {
                gameStage = 0;
            }
        }

        // Wrapping above 100000 keeps the count small. A load begun by enterStage starts again
        // from 0 anyway.
        ++frameCounter;
        if (frameCounter > 100000) {
            frameCounter = 0;
        }

    }

    /**
     * Finds the row that holds zone and returns false if previousZone is in that same row. For
     * example, zone 8 after 24 shares row 1 and returns false, while zone 19 after 18 returns true
     * because row 3 lacks 18.
     */
    private boolean musicChanges(int zone, int previousZone) {
        int group = -1;

        int g;
        for (g = 0; g < musicGroups.length; ++g) {
            for (int n = 0; n < musicGroups[g].length; ++n) {
                if (zone == musicGroups[g][n]) {
                    group = g;
                    break;
                }
            }

            // The inner break only leaves the row scan, so this check stops the outer loop once a
            // match is found.
            if (group == g) {
                break;
            }
        }

        for (g = 0; g < musicGroups[group].length; ++g) {
            if (previousZone == musicGroups[group][g]) {
                return false;
            }
        }

        return true;
    }

    /**
     * When skipSoundPrompt is set, nothing changes and the current track keeps playing. Otherwise
     * the old track is stopped and closed before the new one is created.
     */
    private static void playStageMusic() {
        if (!abcd.GameConfig.skipSoundPrompt) {
            if (abcd.GameConfig.music != null) {
                abcd.GameConfig.music.stop();
                abcd.GameConfig.music.close();
                abcd.GameConfig.music = null;
            }

            // Zone 24 matches the second branch before the 21–25 range is tested, so it gets 2.mid
            // like the rest of its musicGroups row.
            if (abcd.GameConfig.stage <= 6) {
                abcd.GameConfig.music = new tools.Music("/sound/3.mid", 0, -1);
            } else if (abcd.GameConfig.stage >= 7 && abcd.GameConfig.stage <= 10
                    || abcd.GameConfig.stage >= 14 && abcd.GameConfig.stage <= 16
                    || abcd.GameConfig.stage == 24) {
                abcd.GameConfig.music = new tools.Music("/sound/2.mid", 0, -1);
            } else if (abcd.GameConfig.stage >= 11 && abcd.GameConfig.stage <= 13
                    || abcd.GameConfig.stage >= 21 && abcd.GameConfig.stage <= 25
                    || abcd.GameConfig.stage == 17
                    || abcd.GameConfig.stage == 18) {
                abcd.GameConfig.music = new tools.Music("/sound/4.mid", 0, -1);
            } else if (abcd.GameConfig.stage == 19
                    || abcd.GameConfig.stage == 20) {
                abcd.GameConfig.music = new tools.Music("/sound/boss.mid", 0, -1);
            }

            // The track is always created, but it only plays when sound is on.
            if (abcd.GameConfig.soundOn) {
                abcd.GameConfig.music.play();
            }

        }
    }

    /**
     * Each owned object is released and set to null. The shared music is stopped as well, and the
     * particle list is emptied before gc is called.
     */
    public final void release() {
        if (stageScene != null) {
            stageScene.release();
            stageScene = null;
        }

        if (gameMenu != null) {
            gameMenu.dispose();
            gameMenu = null;
        }

        if (abcd.GameConfig.music != null) {
            abcd.GameConfig.music.stop();
            abcd.GameConfig.music.close();
            abcd.GameConfig.music = null;
        }

        if (dropList != null) {
            dropList = null;
        }

        dropDisplayList.clear();
        dropDisplayList = null;
        Runtime.getRuntime().gc();
        if (hud != null) {
            hud.release();
            hud = null;
        }

    }

    private void initObjects() {
        config = new ItemCatalog();
        gameMenu = new GameCanvas(this.canvas, this);
        hud = new Hud(this.canvas, this);
        // The HUD sits at the bottom of the screen. For example, a 320 px screen with a 40 px
        // first image gives hudY 280.
        abcd.GameConfig.hudY = tools.ScreenSize.height
                - hud.images[0].getHeight();
    }

    /**
     * Restores at most 1 MP per call once a second has passed. mpRestoreTime resets to now, so leftover time
     * is dropped: 1500 ms heals 1 and loses 500 ms.
     */
    public final void regenerateMp() {
        if (GameProgress.mp < GameProgress.maxMp) {
            t = GameCanvas.currentTime();
            deltaT = t - mpRestoreTime;
            // The cast applies to deltaT before the division. 2999 ms gives 2, yet only 1 MP is
            // restored.
            int vFrames = (int) deltaT / 1000;
            if (vFrames >= 1) {
                GameProgress.healMp(1);
                mpRestoreTime = GameCanvas.currentTime();
            }

        }
    }

    /**
     * Adds five particles at (x+2, y), with the last argument 5 down to 1. Their kind range
     * depends on heldDirection, and values other than -4 to 0 add nothing.
     */
    public final void spawnDrops(int x, int y) {
        int kind;
        int n;
        switch (GameScreen.heldDirection) {
        case -4:
            kind = tools.Util.random(2, 4);

            for (n = 0; n < 5; n++) {
                dropDisplayList.add(
                        new Bullet(x + 2, y, kind, 5 - n));
            }
            break;
        case -3:
            kind = tools.Util.random(6, 8);

            for (n = 0; n < 5; ++n) {
                dropDisplayList.add(new Bullet(x + 2, y, kind, 5 - n));
            }
            break;

        case -2:
            kind = tools.Util.random(4, 6);

            for (n = 0; n < 5; ++n) {
                dropDisplayList.add(new Bullet(x + 2, y, kind, 5 - n));
            }
            break;

        case -1:
            // A draw of 3 becomes 8.
            kind = tools.Util.random(1, 3);
            if (kind == 3) {
                kind = 8;
            }

            for (n = 0; n < 5; ++n) {
                dropDisplayList.add(new Bullet(x + 2, y, kind, 5 - n));
            }
            break;

        // The loop variable is only a counter here. Each of the five particles gets its own random
        // kind, and the last argument alternates 1, 2, 1, 2, 1.
        case 0:
            for (kind = 0; kind < 5; ++kind) {
                dropDisplayList.add(new Bullet(x + 2, y,
                        tools.Util.random(1, 8), kind % 2 + 1));
            }
        }

    }

    /**
     * Particles whose life is 0 are skipped. The curParticle field serves as the loop cursor.
     */
    public final void paintSprites(Graphics g) {
        curParticle = (Bullet) dropDisplayList.head;

        while (curParticle != null) {
            if (curParticle.life != 0) {
                curParticle.paint(g);
            }

            curParticle = (Bullet) curParticle.next;
        }

    }

    public final void updateSprites() {
        curParticle = (Bullet) dropDisplayList.head;

        while (curParticle != null) {
            Bullet node = curParticle;
            if (curParticle.life != 0) {
                curParticle.update(frameCounter);
            }

            // next is read before the node is removed, so the loop continues past a removed node.
            // A particle whose life reaches 0 during this update is dropped in the same pass.
            curParticle = (Bullet) curParticle.next;
            if (node.life == 0) {
                dropDisplayList.remove(node);
            }
        }

    }

    /**
     * Empties the particle list in one step.
     */
    public final void clearSprites() {
        dropDisplayList.clear();
        Runtime.getRuntime().gc();
    }
}

package ui.game;

import abcd.GameConfig;
import dialog.DialogState;
import elements.Actor;
import elements.Flags;
import elements.GameProgress;
import elements.Hero;
import elements.SaveEntry;
import elements.Scene;
import elements.TileMap;
import tools.ScreenSize;
import tools.Util;

import javax.microedition.lcdui.Graphics;

/**
 * Runs the stage's script from its scene file: talks with actors (GameScreen state 1), the
 * actions of trigger tiles and of the stage entry, and the timed message list (state 2). A talk
 * shows its lines in GameScreen.dialogBox; confirming its last page runs its command list.
 */
public final class EventScript {
    /**
     * Command words, each followed by its arguments. GOTO stage entry: leave for that stage and
     * entry point. FLAG index value: set Flags.values[index]. QUEST entry state: set the mission
     * entry; state 1 (taken) shows the HUD's new-quest banner. ITEM id count: give an item. SHOP:
     * open the shop, and go on with the next command once it closes. SAY key: show talk key in the
     * box; its own commands run when it closes. MSG key: show the lines of talk key (at most six)
     * as the timed message list. EVENT code: set canvas.eventCode, which GameScreen acts on once
     * the world runs again (20: to stage 7, entry 0). GOTO and SAY end a list.
     */
    public static final int GOTO = 1, FLAG = 2, QUEST = 3, ITEM = 4, SHOP = 5, SAY = 6, MSG = 7, EVENT = 8;
    /** Words per command, indexed by command. */
    private static final int[] SIZE = {1, 3, 3, 3, 3, 1, 2, 2, 2};
    /** The actor being talked to; GameScreen sets it before begin. */
    public Actor target = null;
    /** Set by the shop when it closes, just before it calls advance. */
    public boolean dismissed = false;
    /** The hero of the last talk, which the talked-to actor turns to. */
    private static Hero hero = null;
    private GameScreen2 game = null;
    private GameScreen screen = null;
    // Key of the talk begin chose, not yet opened by next.
    private String pendingKey = null;
    // Command list being run and the position of its next command; null when none is waiting.
    private int[] script = null;
    private int pc = 0;

    public EventScript(GameScreen2 game, GameScreen screen) {
        this.game = game;
        this.screen = screen;
    }

    public static void rememberHero(Hero h) {
        hero = h;
    }

    /**
     * Runs the stage's entry action (trigger code 0), if its scene has one.
     */
    public final void start() {
        run((int[]) screen.sceneData.triggers.get("0"));
    }

    /**
     * The hero walked into trigger tile code (11 to 50).
     */
    public final void trigger(int code) {
        run((int[]) screen.sceneData.triggers.get(Integer.toString(code)));
    }

    /**
     * Chooses the talk of target. Returns true when it has none, so there is nothing to show.
     * Otherwise the actor turns to the hero unless it is locked, and next opens the talk. Walking
     * into the actor and into a tile naming it (fromTrigger, e.g. across the shop counter) start
     * the same talk.
     */
    public final boolean begin(Hero h, boolean fromTrigger) {
        hero = h;
        String key = screen.sceneData.keyOf(target);
        if (screen.sceneData.talkFor(key) == null) {
            return true;
        }
        if (!target.locked) {
            faceHero(target);
        }
        pendingKey = key;
        return false;
    }

    // Turns the actor toward the hero along the larger distance; its sheet has four frames a facing.
    private static void faceHero(Actor actor) {
        int dx = hero.x + TileMap.pixelX + TileMap.scrollX * TileMap.tileSize + 16 - (actor.x + actor.width / 2);
        int dy = hero.y + TileMap.pixelY + TileMap.scrollY * TileMap.tileSize + TileMap.tileSize - actor.y;
        if (Math.abs(dx) > Math.abs(dy)) {
            actor.facing = dx < 0 ? 2 : 3;
        } else {
            actor.facing = dy < 0 ? 0 : 1;
        }
        actor.setSequence(null);
        actor.setFrame(actor.facing * 4);
    }

    /**
     * Ends the interaction at once.
     */
    public final void finish() {
        pendingKey = null;
        target = null;
    }

    public final boolean hasNext() {
        return pendingKey != null || screen.dialogBox.hasNextPage();
    }

    /**
     * Opens the talk begin chose, or turns to the next page of the open one.
     */
    public final void next() {
        if (pendingKey != null) {
            talkBox().open(pendingKey, 0, 0, 60, 28, Graphics.HCENTER | Graphics.BOTTOM);
            pendingKey = null;
        } else {
            screen.dialogBox.nextPage();
        }
    }

    // The stage's talk box; after a fight GameScreen left an event box (mode 1) there instead.
    private DialogState talkBox() {
        if (screen.dialogBox.mode != 0) {
            screen.dialogBox = new DialogState(screen, null, 2, 0, 10);
        }
        return screen.dialogBox;
    }

    public final void showDialog() {
        screen.dialogShown = true;
        GameScreen.state = 1;
    }

    /**
     * Confirm in state 1. A page still being revealed is completed first; then the next page
     * shows. Confirming the last page marks the box done and runs the talk's commands, and the
     * next update closes the box. Until then state stays 1, so GameScreen sees a flag the talk
     * set (flag 72 in stage 24 ends the game).
     */
    public final void onKey(int keyCode) {
        DialogState box = screen.dialogBox;
        if (box.done) {
            return;
        }
        if (!box.revealed()) {
            box.revealAll();
        } else if (hasNext()) {
            next();
        } else {
            box.done = true;
            if (box.talk != null) {
                run(box.talk.commands);
            }
        }
    }

    public final void update() {
        DialogState box = screen.dialogBox;
        if (box.done) {
            screen.dialogShown = false;
            GameScreen.state = 0;
            target = null;
            screen.resetHeroFrame();
            return;
        }
        box.update();
    }

    public final void paintDialog(Graphics g) {
        if (!screen.dialogBox.done) {
            screen.dialogBox.paint(g);
        }
    }

    /**
     * A key in state 2 skips to the next message, and past the last one the list ends. Called by
     * the shop as it closes (dismissed set), it goes on with the commands after SHOP.
     */
    public final void advance() {
        if (dismissed) {
            dismissed = false;
            game.shop.release();
            game.shop = null;
            resume();
            return;
        }
        if (GameScreen.state == 2 && (++screen.messageIndex > 5 || screen.messages[screen.messageIndex] == null)) {
            endMessages();
        }
    }

    private void endMessages() {
        for (int i = 0; i < screen.messages.length; i++) {
            screen.messages[i] = null;
        }
        screen.messageIndex = 0;
        GameScreen.state = 0;
    }

    /**
     * The current message, centred. GameScreen.update moves on every 15 ticks and empties the
     * list after the last one; an empty slot here means the list has ended.
     */
    public final void paintMessages(Graphics g) {
        String message = screen.messages[screen.messageIndex];
        if (message == null) {
            endMessages();
            return;
        }
        g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
        Util.drawMessageBox(g, message, ScreenSize.centerX, ScreenSize.centerY - (Util.lineHeight >> 1), 0x9D8264, 0xD2B182, 0,
                0xFFFFFF, 4, message.indexOf('<') >= 0 ? 1 : 0);
    }

    /**
     * An NPC gives a quest when the talk it would give now takes one (QUEST to state 1).
     */
    public final boolean isQuestGiver(Actor actor) {
        return questState(actor) == 1;
    }

    /**
     * An NPC takes a quest back when the talk it would give now completes one (QUEST above 1).
     */
    public final boolean isQuestTarget(Actor actor) {
        return questState(actor) > 1;
    }

    // The state the actor's current talk sets a quest to, or 0 if it sets none.
    private int questState(Actor actor) {
        Scene.Talk talk = screen.sceneData.talkFor(screen.sceneData.keyOf(actor));
        if (talk == null) {
            return 0;
        }
        for (int i = 0; i < talk.commands.length; i += SIZE[talk.commands[i]]) {
            if (talk.commands[i] == QUEST) {
                return talk.commands[i + 2];
            }
        }
        return 0;
    }

    private void run(int[] commands) {
        script = commands;
        pc = 0;
        resume();
    }

    // Runs commands from pc until the list ends or a command has to wait.
    private void resume() {
        while (script != null && pc < script.length) {
            int[] words = script;
            int at = pc;
            pc += SIZE[words[at]];
            switch (words[at]) {
                case GOTO:
                    script = null;
                    GameConfig.prevZone = GameConfig.stage;
                    GameConfig.stage = words[at + 1];
                    GameConfig.entry = words[at + 2];
                    game.enterStage(0);
                    return;
                case FLAG:
                    Flags.values[words[at + 1]] = words[at + 2];
                    break;
                case QUEST:
                    ((SaveEntry) GameScreen2.mission.entries.get(Integer.toString(words[at + 1]))).value = words[at + 2];
                    if (words[at + 2] == 1) {
                        game.hud.showMessage = true;
                        game.hud.messageX = ScreenSize.width;
                    }
                    break;
                case ITEM:
                    GameProgress.assignItem(words[at + 1], words[at + 2]);
                    break;
                case SHOP:
                    // The world stops under the shop; advance goes on from here when it closes.
                    screen.dialogShown = false;
                    GameScreen.state = 0;
                    screen.resetHeroFrame();
                    ShopScreen shop = new ShopScreen(screen.canvas, game);
                    while (!shop.initScene()) {
                    }
                    game.shop = shop;
                    GameScreen2.gameStage = 3;
                    return;
                case SAY:
                    script = null;
                    talkBox().open(Integer.toString(words[at + 1]), 0, 0, 60, 28, Graphics.HCENTER | Graphics.BOTTOM);
                    showDialog();
                    return;
                case MSG:
                    Scene.Talk talk = screen.sceneData.talkFor(Integer.toString(words[at + 1]));
                    for (int i = 0; i < screen.messages.length; i++) {
                        screen.messages[i] = talk != null && i < talk.lines.length ? talk.lines[i] : null;
                    }
                    screen.messageIndex = 0;
                    screen.dialogShown = false;
                    GameScreen.state = 2;
                    break;
                case EVENT:
                    // GameScreen changes the stage on a later tick; prevZone already follows it.
                    GameConfig.prevZone = GameConfig.stage;
                    game.canvas.eventCode = words[at + 1];
                    break;
            }
        }
        script = null;
    }
}

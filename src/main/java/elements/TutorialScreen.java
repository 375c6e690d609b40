/*
 * Runs the game's interactive tutorial as a step machine: the owning canvas calls update once per
 * tick, paint each frame and onKey for each press, and all three switch on the shared step field.
 * The steps run in order: an intro, a direction-key drill, a magic demo, three one-tick loading
 * steps that swap the image slots, an animated combat demo with paged text, and then two scrolling
 * hint pages. Moving on needs the showNext flag plus a key press, and finish hands control back to
 * the canvas. The ticks counter drives every blink and jitter effect.
 */
package elements;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import abcd.GameCanvas;
import abcd.GameConfig;
import tools.ImageDrawer;
import tools.ScreenSize;
import tools.Util;
import ui.game.TileMap;

public final class TutorialScreen {
    /**
     * Left edge of the item list on steps 60 and 70, chosen so that an 18px icon, a gap and the
     * widest label are centred together.
     */
    private int listX;
    /**
     * Baseline for the keypad and arrow graphics; initLayout sets it to 240 or 180 depending on
     * screen height.
     */
    private int keypadY;
    private int heroY;  // 英雄 Y 坐标
    private int heroX;
    private int monsterY;
    private int hintDigit;  // 按键提示上显示的数字
    private int direction;
    /**
     * Index into walkFrames, cycled 0 to 3 by update.
     */
    private int frameIndex;
    /**
     * Ping-pong walk cycle of sprite columns: 1, 2, 3, 2, then back to 1.
     */
    private int[] walkFrames;
    /**
     * Image slots whose contents change by step: slots 0-3 hold the /pro/ keypad art until step
     * 40, then are replaced with monster, tiles and item icons during steps 42-44. Slot 4 is the
     * hero and slot 5 the effect sheet.
     */
    private Image[] images;
    private int step;  // 当前步骤
    private GameCanvas canvas;
    private int keyFeedback;  // 按键反馈：正数为按错，负数为按对
    /**
     * True while the spell projectile of step 40 is flying down the screen.
     */
    private boolean magicActive;
    /**
     * Set on a cast and cleared by the next paint, so the casting pose lasts a single frame.
     */
    private boolean castPose;
    private int magicY;
    private TileMap magicEffect;
    /**
     * Combat demo phase 0-5: even phases walk the two sprites together, odd phases hold the
     * collision for about 30 ticks.
     */
    private int demoPhase;
    private int phaseTimer;
    /**
     * Horizontal reveal position of the demo text in step 50, and x of the marquee hint in steps
     * 60 and 70.
     */
    private int scrollX;
    private int scrollWidth;
    /**
     * Shows the blinking next prompt; onKey only advances on most steps while it is set.
     */
    private boolean showNext;
    /**
     * Ticks since a correct drill key; after 21 ticks the drill moves to the next direction.
     */
    private int returnTimer;
    /**
     * Frame counter, wrapped to 0 after 100000, that paint uses with modulo for blinking.
     */
    private int ticks;
    public int keyStage;  // 0-3：等待的方向键；负数：已按对，等待进入下一个
    private String[] hintTexts;
    /**
     * Page of wrapped combat text currently shown in step 50, and how many pages exist.
     */
    public int pageCount;
    public int page;
    private int linesPerPage;
    private Vector lines;
    private String[] combatTexts;
    /**
     * Tile grid of 14 rows by 10 columns drawn behind the combat demo with 24px tiles, giving a
     * map 240px wide.
     */
    private byte[][] backgroundTiles;

    public TutorialScreen(GameCanvas canvas) {
        // Half of the label width plus 25 is subtracted from the centre, so icon and text are
        // centred as one block.
        this.listX = ScreenSize.centerX - (Util.stringWidth("已装备武器") + 25 >> 1);
        this.keypadY = 0;
        this.heroY = 0;
        this.heroX = 0;
        this.monsterY = 0;
        this.hintDigit = 2;
        this.direction = 0;
        this.frameIndex = 0;
        this.walkFrames = new int[]{1, 2, 3, 2};
        this.images = null;
        this.step = 0;
        this.canvas = null;
        this.keyFeedback = 0;
        this.magicActive = false;
        this.castPose = false;
        this.magicY = 0;
        this.magicEffect = new TileMap("mofa1");
        this.demoPhase = 0;
        this.phaseTimer = 0;
        this.scrollX = 0;
        this.scrollWidth = 0;
        this.showNext = false;
        this.returnTimer = 0;
        this.ticks = 0;
        this.keyStage = 0;
        this.hintTexts = new String[]{"在装备栏里，按中键装备武器或激活技能", "背包里按中键使用药剂，或者游戏中用数字 1 键恢复生命值，数字 3 键恢复魔法值（有数字键盘的终端机器）"};
        this.pageCount = 1;
        this.page = 0;
        this.linesPerPage = 2;
        this.lines = null;
        this.combatTexts = new String[]{"战斗攻击方式：玩家用方向键或数字键来控制人物行走方向并撞击怪物。", "有效撞击：对怪物身体的侧面或身体的左半部或右半部进行撞击。", "玩家静止不动或被怪物撞击后背都会减少生命值，", "玩家完全正对着怪物撞击，双方都会减少生命值。", "生命值减少的数量取决于攻击和防御。"};
        this.backgroundTiles = new byte[][]{{8, 35, 35, 35, 35, 35, 35, 35, 35, 8}, {8, 35, 35, 35, 35, 35, 35, 35, 35, 8}, {32, 35, 35, 35, 35, 35, 35, 35, 35, 31}, {7, 35, 35, 35, 35, 35, 35, 35, 35, 9}, {7, 35, 35, 35, 35, 35, 35, 35, 35, 9}, {7, 35, 35, 35, 35, 35, 35, 35, 35, 9}, {7, 35, 35, 35, 35, 35, 35, 35, 35, 9}, {7, 35, 35, 35, 35, 35, 35, 35, 35, 9}, {7, 35, 35, 35, 35, 35, 35, 35, 35, 9}, {7, 35, 35, 35, 35, 35, 35, 35, 35, 9}, {7, 35, 35, 35, 35, 35, 35, 35, 35, 9}, {38, 35, 35, 35, 35, 35, 35, 35, 35, 37}, {21, 35, 35, 35, 35, 35, 35, 35, 35, 19}, {27, 35, 35, 35, 35, 35, 35, 35, 35, 25}};
        // The canvas is stored before layout and image loading; finish later uses it to switch
        // screens.
        this.canvas = canvas;
        this.initLayout();
        this.loadImages();
    }

    private final void initLayout() {
        this.step = 0;
        this.ticks = 0;
        this.showNext = false;
        // Taller screens get more room: the keypad sits at 240 and the hero at 100, otherwise at
        // 180 and 70.
        if (ScreenSize.height >= 300) {
            this.keypadY = 240;
            this.heroY = 100;
        } else {
            this.keypadY = 180;
            this.heroY = 70;
        }

    }

    private final void loadImages() {
        this.images = null;
        this.images = new Image[6];

        // Slots 0-3 come from /pro/0.png through /pro/3.png and are used by the drill and magic
        // steps.
        for(int i = 0; i < 4; ++i) {
            this.images[i] = Util.loadImage("/pro/" + i + ".png");
        }

        this.images[4] = Util.loadImage("/game/hero.png");
        this.images[5] = Util.loadImage("/game/texiao.png");
    }

    public final void paint(Graphics g) {
        switch(this.step) {
        case 0:
            // Hidden on every fifth tick, which makes the intro text blink.
            if (this.ticks % 5 != 0) {
                g.setColor(-1);
                g.drawString("进入操作说明", ScreenSize.centerX, ScreenSize.centerY, 17);
            }
            break;
        case 10:
            int frame;
            // The hero stands still while a key is awaited and walks in place once the correct key
            // was pressed.
            if (this.keyStage >= 0) {
                frame = 0;
            } else {
                frame = this.walkFrames[this.frameIndex];
            }

            ImageDrawer.drawRegion(g, this.images[4], frame, this.direction, 32, 48, ScreenSize.centerX - 15, this.heroY);
            this.drawKeypad(g);
            // 方向箭头沿其指向轻微抖动
            if (this.direction != 0 && this.direction != 1) {
                // Directions 2 and 3 jitter the arrow by one pixel horizontally; directions 0 and
                // 1 jitter it vertically.
                ImageDrawer.drawFrame(g, this.images[0], this.direction, 19, 19, ScreenSize.centerX - 15 + 20 + this.ticks % 2, this.keypadY - 44);
            } else {
                ImageDrawer.drawFrame(g, this.images[0], this.direction, 19, 19, ScreenSize.centerX - 15 + 20, this.keypadY - 44 + this.ticks % 2);
            }

            // Positive feedback means a wrong key, negative a correct one, and zero shows nothing;
            // update counts both back to zero.
            if (this.keyFeedback > 0) {
                g.setColor(16711680);
                g.drawString("按键错误", ScreenSize.centerX, ScreenSize.height - (Util.lineHeight + 5), 17);
            } else if (this.keyFeedback < 0) {
                this.setBlinkColor(g, -1, 16711680, 2);
                g.drawString("按键正确", ScreenSize.centerX, ScreenSize.height - (Util.lineHeight + 5), 17);
            }
            break;
        case 40:
            this.drawMagicDemo(g);
            break;
        case 50:
            if (this.images[1] != null) {
                // The 240px map is centred on narrower screens: a 176px screen shifts it by
                // (240-176)/2 = 32 and a 208px screen by 16. Other widths draw no background.
                if (ScreenSize.width == 240) {
                    Util.drawTiles(g, this.backgroundTiles, this.images[1], 24, 24, 0, 0, 6);
                } else if (ScreenSize.width == 176) {
                    Util.drawTiles(g, this.backgroundTiles, this.images[1], 24, 24, -32, 0, 6);
                } else if (ScreenSize.width == 208) {
                    Util.drawTiles(g, this.backgroundTiles, this.images[1], 24, 24, -16, 0, 6);
                }
            }

            if (this.images[0] != null) {
                // During the pause phases the monster shows its hit frame 3; otherwise it walks
                // with frames 0-2, which is the walk cycle minus one.
                ImageDrawer.drawRegion(g, this.images[0], this.demoPhase != 1 && this.demoPhase != 3 && this.demoPhase != 5 ? this.walkFrames[this.frameIndex] - 1 : 3, 1, 32, 48, ScreenSize.centerX - 15, this.monsterY);
            }

            if (this.images[4] != null) {
                // Only the head-on collision phase 3 uses hero frame 4.
                ImageDrawer.drawRegion(g, this.images[4], this.demoPhase == 3 ? 4 : this.walkFrames[this.frameIndex], 0, 32, 48, this.heroX, this.heroY);
            }

            if (this.lines != null) {
                g.setColor(0);
                // Text is drawn inside a black box two lines tall and clipped to it, so lines from
                // other pages stay hidden.
                g.fillRect(0, 10, ScreenSize.width, Util.lineHeight * this.linesPerPage);
                g.setColor(-1);
                g.setFont(Util.font);
                g.setClip(0, 10, ScreenSize.width, Util.lineHeight * this.linesPerPage);

                for(int i = 0; i < this.lines.size(); ++i) {
                    // Each page scrolls the list up by linesPerPage lines; with 2 lines per page,
                    // page 1 starts at the third wrapped line.
                    g.drawString((String)this.lines.elementAt(i), 10, 10 + i * Util.lineHeight - this.page * Util.lineHeight * this.linesPerPage, 0);
                }

                g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
                // 用黑色遮挡逐步揭开文字
                if (this.scrollX <= ScreenSize.width) {
                    g.setColor(0);
                    // While scrollX is within the first screen width, the first line is uncovered
                    // left to right and the second stays masked. After that, the second line is
                    // uncovered from scrollX minus the width.
                    g.fillRect(this.scrollX, 10, ScreenSize.width, Util.lineHeight);
                    g.fillRect(0, 10 + Util.lineHeight, ScreenSize.width, Util.lineHeight);
                } else {
                    g.setColor(0);
                    g.fillRect(this.scrollX - ScreenSize.width, 10 + Util.lineHeight, ScreenSize.width, Util.lineHeight);
                }
            }

            // Phases 1 and 5 (hero offset to one side) say only the monster loses health; phase 3
            // (head-on) says both do.
            if (this.demoPhase != 1 && this.demoPhase != 5) {
                if (this.demoPhase == 3) {
                    int textY = ScreenSize.height - 60;
                    g.setColor(0);
                    g.fillRect(0, textY, ScreenSize.width, Util.lineHeight);
                    if (this.ticks % 5 != 0) {
                        g.setColor(-1);
                        Util.drawText(g, "<双方>减少生命值", ScreenSize.centerX - (Util.stringWidth("<双方>减少生命值") >> 1), textY);
                    }
                }
            } else {
                int textY = ScreenSize.height - 80;
                g.setColor(0);
                g.fillRect(0, textY, ScreenSize.width, Util.lineHeight << 1);
                if (this.ticks % 5 != 0) {
                    g.setColor(-1);
                    g.drawString("按住按键撞击怪物", ScreenSize.centerX, textY, 17);
                    Util.drawText(g, "<怪物减少>生命值", ScreenSize.centerX - (Util.stringWidth("<怪物减少>生命值") >> 1), textY + Util.lineHeight);
                }
            }
            break;
        case 60:
            if (this.images[2] != null) {
                ImageDrawer.drawRegion(g, this.images[2], 2, 0, 18, 18, this.listX, 30);
                g.setColor(-1);
                g.drawString("已装备武器", this.listX + 25, 60, 0);
                g.drawString("未装备武器", this.listX + 25, 30, 0);
                ImageDrawer.drawRegion(g, this.images[2], 2, 0, 18, 18, this.listX, 60);
                g.setColor(GameConfig.colors[16]);
                g.drawRect(this.listX, 60, 18, 18);
                g.setColor(GameConfig.colors[18]);
                g.drawRect(this.listX - 1, 59, 20, 20);
                ImageDrawer.drawRegion(g, this.images[2], 0, 3, 18, 18, this.listX, 90);
                g.setColor(-1);
                g.drawString("已激活魔法", this.listX + 25, 120, 0);
                g.drawString("未激活魔法", this.listX + 25, 90, 0);
                ImageDrawer.drawRegion(g, this.images[2], 0, 3, 18, 18, this.listX, 120);
                g.setColor(GameConfig.colors[16]);
                g.drawRect(this.listX, 120, 18, 18);
                g.setColor(GameConfig.colors[18]);
                g.drawRect(this.listX - 1, 119, 20, 20);
                g.setColor(-1);
                // The hint scrolls in from the right as a marquee; update moves scrollX.
                g.drawString(this.hintTexts[0], this.scrollX, 150, 0);
            }
            break;
        case 70:
            if (this.images[3] != null) {
                ImageDrawer.drawRegion(g, this.images[3], 4, 1, 18, 18, this.listX, 30);
                g.setColor(GameConfig.colors[16]);
                g.drawRect(this.listX, 30, 18, 18);
                g.setColor(GameConfig.colors[18]);
                g.drawRect(this.listX - 1, 29, 20, 20);
                g.setColor(-1);
                g.drawString("恢复生命值", this.listX + 25, 30, 0);
                ImageDrawer.drawRegion(g, this.images[3], 6, 1, 18, 18, this.listX, 90);
                g.setColor(GameConfig.colors[16]);
                g.drawRect(this.listX, 90, 18, 18);
                g.setColor(GameConfig.colors[18]);
                g.drawRect(this.listX - 1, 89, 20, 20);
                g.setColor(-1);
                g.drawString("恢复魔法值", this.listX + 25, 90, 0);
                g.drawString(this.hintTexts[1], this.scrollX, 120, 0);
            }
        }

        // Common overlay for every step after the intro: title or prompt, the next prompt when
        // allowed, and the skip label.
        if (this.step > 0 && this.step <= 70) {
            if (this.step == 60 || this.step == 70) {
                g.setColor(1986327);
                g.fillRect(7, 7, ScreenSize.width - 14, Util.headerHeight);
            }

            if (this.ticks % 10 != 0) {
                if (this.step < 50) {
                    Util.drawMessageBox(g, "请<按提示>按键", ScreenSize.centerX, 7, 0, 0, 0, -1, 2, 1);
                } else if (this.step == 60) {
                    g.setColor(-1);
                    g.drawString("武器和技能的使用", ScreenSize.centerX, 7, 17);
                } else if (this.step == 70) {
                    g.setColor(-1);
                    g.drawString("药剂的使用", ScreenSize.centerX, 7, 17);
                }
            }

            if (this.showNext) {
                this.setBlinkColor(g, 16776960, 16711680, 2);
                // Anchor 36 is Graphics LEFT|BOTTOM and 40 below is RIGHT|BOTTOM, so the labels
                // sit in the bottom corners.
                g.drawString("下一步", 0, ScreenSize.height, 36);
            }

            g.setColor(-1);
            g.drawString("跳过", ScreenSize.width, ScreenSize.height, 40);
        }

    }

    public final void update() {
        switch(this.step) {
        case 0:
            // The intro lasts 20 ticks before the drill begins.
            if (this.ticks >= 20) {
                this.ticks = 0;
                this.step = 10;
            }
            break;
        case 10:
            // A negative keyStage means the correct key was already pressed; the wait lets the
            // success feedback show before the next direction.
            if (this.keyStage < 0) {
                this.returnTimer++;
                if (this.returnTimer > 20) {
                    this.returnTimer = 0;
                    this.keyFeedback = 0;
                    this.advanceKeyStage();
                }
            }

            this.frameIndex = ++this.frameIndex > 3 ? 0 : this.frameIndex;
            // Wrong-key feedback counts 1 up to 10 and is then cleared; correct-key feedback
            // counts -10 up to -1 and clears on the next tick, so each lasts about 10 ticks.
            if (this.keyFeedback > 0) {
                this.keyFeedback++;
                if (this.keyFeedback > 10) {
                    this.keyFeedback = 0;
                }
            } else if (this.keyFeedback < 0) {
                this.keyFeedback++;
                if (this.keyFeedback > -1) {
                    this.keyFeedback = 0;
                }
            }
            break;
        case 40:
            if (this.magicActive) {
                this.magicY += 12;
                // Once off screen the projectile resets below the hero and a new cast is allowed.
                if (this.magicY > ScreenSize.height) {
                    this.magicActive = false;
                    this.magicY = this.heroY + 42;
                }
            }
            break;
        case 42:
            // Steps 42 and 44 each load two images in a single tick before step 46 prepares the
            // demo; onKey cleared these slots when leaving step 40.
            this.images[0] = Util.loadImage("/game/guaiwu4.png");
            this.images[1] = Util.loadImage("/game/4.png");
            this.step = 44;
            break;
        case 44:
            this.images[2] = Util.loadImage("/pro/wea_he16.png");
            this.images[3] = Util.loadImage("/pro/pro_he16.png");
            this.step = 46;
            break;
        case 46:
            this.buildLines();
            this.demoPhase = 0;
            this.phaseTimer = 0;
            this.scrollX = 0;
            // Phase 0 starts the hero 15px left of the monster's column, so the hit lands on the
            // monster's side.
            this.heroX = ScreenSize.centerX - 15 - 15;
            this.resetDemoPositions();
            this.ticks = 0;
            this.step = 50;
            break;
        case 50:
            switch(this.demoPhase) {
            case 0:
            case 2:
            case 4:
                // 英雄与怪物相向移动，相遇后进入停顿阶段
                if (this.ticks % 2 == 0) {
                    this.frameIndex = ++this.frameIndex > 3 ? 0 : this.frameIndex;
                }

                // Hero and monster close in by 8px per tick. If height were 320 and centerY 160,
                // the hero starts at 260 and needs 28 ticks to reach 148 (148+12 <= 160); the
                // monster, at 132 by then, already meets its condition.
                this.heroY -= 4;
                this.monsterY += 4;
                if (this.heroY + 12 <= ScreenSize.centerY && this.monsterY + 60 >= ScreenSize.centerY) {
                    // The positions are snapped so the collision pose is the same whatever the
                    // screen size.
                    this.heroY = ScreenSize.centerY - 12;
                    this.monsterY = ScreenSize.centerY - 28;
                    ++this.demoPhase;
                }
                break;
            case 1:
            case 3:
            case 5:
                ++this.phaseTimer;
                // Each pause lasts 31 ticks. After phase 5 the demo loops back to phase 0 with the
                // hero offset left again.
                if (this.phaseTimer > 30) {
                    this.phaseTimer = 0;
                    if (this.demoPhase == 5) {
                        this.demoPhase = 0;
                        this.phaseTimer = 0;
                        this.heroX = ScreenSize.centerX - 15 - 15;
                        this.resetDemoPositions();
                        return;
                    }

                    ++this.demoPhase;
                    // Phase 2 aligns the hero with the monster for the head-on hit; phase 4
                    // offsets the hero 15px to the right.
                    if (this.demoPhase == 2) {
                        this.heroX = ScreenSize.centerX - 15;
                    } else {
                        if (this.demoPhase != 4) {
                            break;
                        }

                        this.heroX = ScreenSize.centerX;
                    }

                    this.resetDemoPositions();
                }
                break;
            default:
                break;
            }

            // The reveal mask needs two screen widths per page, since two lines are uncovered one
            // after the other. With width 240 that is 60 ticks, then the page wraps modulo
            // pageCount.
            this.scrollX += 8;
            if (this.scrollX >= ScreenSize.width << 1) {
                this.page = ++this.page > this.pageCount - 1 ? 0 : this.page;
                // Reaching the last page unlocks the next prompt, and it stays on while the pages
                // keep cycling.
                if (this.page == this.pageCount - 1) {
                    this.showNext = true;
                }

                this.scrollX = 0;
            }
            break;
        case 60:
            // The marquee restarts at width+20 once its right end has passed the left edge, that
            // is scrollX <= -scrollWidth.
            this.scrollX -= 4;
            if (this.scrollX <= -this.scrollWidth) {
                this.scrollX = ScreenSize.width + 20;
                this.showNext = true;
            }
            break;
        case 70:
            this.scrollX -= 4;
            if (this.scrollX <= -this.scrollWidth) {
                this.scrollX = ScreenSize.width + 20;
                this.showNext = true;
            }
        }

        ++this.ticks;
        // Wrapping keeps ticks positive so the modulo-based blinking never sees overflow.
        if (this.ticks > 100000) {
            this.ticks = 0;
        }

    }

    /**
     * Step 0 ignores all keys. Branches that fall out of the switch end the tutorial through
     * finish, while a return keeps it running.
     */
    public final void onKey(int key) {
        switch(this.step) {
        case 0:
        default:
            return;
        case 10:
            // Each drill stage accepts exactly one key code. A match flips keyStage to its
            // negative so update knows to advance after a delay.
            if (this.keyStage == 0 && key == -1) {
                this.keyStage = -1;
                this.returnTimer = 0;
                this.keyFeedback = -10;
            } else if (this.keyStage == 1 && key == -2) {
                this.keyStage = -2;
                this.returnTimer = 0;
                this.keyFeedback = -10;
            } else if (this.keyStage == 2 && key == -3) {
                this.keyStage = -3;
                this.returnTimer = 0;
                this.keyFeedback = -10;
            } else if (this.keyStage == 3 && key == -4) {
                this.keyStage = -4;
                this.returnTimer = 0;
                this.keyFeedback = -10;
                // Only the last of the four directions unlocks moving on.
                this.showNext = true;
            } else {
                // Any other key, including one pressed during the post-success wait, shows the
                // wrong-key message.
                this.keyFeedback = 1;
            }

            // Checked after the direction test, so this press also sets wrong-key feedback before
            // the step changes. Entering step 40 sets the keypad digit and parks the projectile
            // below the hero.
            if (this.showNext && key == -6) {
                this.showNext = false;
                this.hintDigit = 5;
                this.magicY = this.heroY + 42;
                this.magicActive = false;
                this.castPose = false;
                this.step = 40;
                return;
            }

            // Any other key leaves the drill running; this code breaks out to finish.
            if (key != -7) {
                return;
            }
            break;
        case 40:
            // Casting works only while no projectile is in flight. The first cast also unlocks
            // moving on.
            if (!this.magicActive && (key == -5 || key == 53)) {
                this.showNext = true;
                this.magicActive = true;
                this.castPose = true;
                return;
            }

            if (this.showNext && (key == -7 || key == -6)) {
                this.showNext = false;
                // The /pro/ keypad images are dropped here, so the steps that follow must not call
                // drawKeypad.
                this.images[0] = null;
                this.images[1] = null;
                this.images[2] = null;
                this.images[3] = null;
                this.step = 42;
                return;
            }
            return;
        case 50:
            // scrollWidth is measured here because update uses it to know when the marquee has
            // fully left the screen.
            if (this.showNext && key == -6) {
                this.showNext = false;
                this.ticks = 0;
                this.scrollX = ScreenSize.width;
                this.scrollWidth = Util.stringWidth(this.hintTexts[0]);
                this.step = 60;
                return;
            }

            if (key != -7) {
                return;
            }
            break;
        case 60:
            if (this.showNext && key == -6) {
                this.showNext = false;
                this.ticks = 0;
                this.scrollX = ScreenSize.width;
                this.scrollWidth = Util.stringWidth(this.hintTexts[1]);
                this.step = 70;
                return;
            }

            if (key != -7) {
                return;
            }
            break;
        case 70:
            // On the last page either proceeding or skipping ends the tutorial.
            if (this.showNext && key == -6 || key == -7) {
                break;
            }
            return;
        }

        this.finish();
    }

    /**
     * Advances the drill only when a correct key is pending; otherwise it just clears the
     * feedback.
     */
    public final void restart() {
        this.advanceKeyStage();
    }

    /**
     * Moves a completed stage (negative) to the next direction and keypad digit: -1 to 1, -2 to 2,
     * -3 to 3, and -4 back to 0. Non-negative stages are left unchanged.
     */
    private final void advanceKeyStage() {
        switch(this.keyStage) {
        case -4:
            this.direction = 0;
            this.hintDigit = 2;
            this.keyStage = 0;
            break;
        case -3:
            this.direction = 3;
            this.hintDigit = 6;
            this.keyStage = 3;
            break;
        case -2:
            this.direction = 2;
            this.hintDigit = 4;
            this.keyStage = 2;
            break;
        case -1:
            this.direction = 1;
            this.hintDigit = 8;
            this.keyStage = 1;
            break;
        default:
            break;
        }

        this.keyFeedback = 0;
    }

    /**
     * Picks altColor on ticks that are a multiple of period and color otherwise; with period 2 the
     * two colours alternate each tick.
     */
    private final void setBlinkColor(Graphics g, int color, int altColor, int period) {
        if (this.ticks % period != 0) {
            g.setColor(color);
        } else {
            g.setColor(altColor);
        }

    }

    /**
     * Puts the monster near the top and the hero 60px above the bottom, ready for the next
     * approach.
     */
    private final void resetDemoPositions() {
        this.monsterY = 20;
        this.heroY = ScreenSize.height - 60;
    }

    /**
     * Sets the game's start-in-last-zone flag before asking the canvas to switch to screen 4.
     */
    private final void finish() {
        this.showNext = false;
        GameConfig.startInLastZone = true;
        this.canvas.switchScreen(4);
    }

    private final void drawKeypad(Graphics g) {
        int x = ScreenSize.centerX - 16;
        if (this.step == 20 || this.step == 30) {
            x = ScreenSize.centerX;
        }

        // Frame 0 or 1 of the key art alternates each tick, and the key image above it bobs by one
        // pixel in step.
        ImageDrawer.drawFrame(g, this.images[1], this.ticks % 2, 30, 19, x - 15, this.keypadY - 40);
        if (this.ticks % 5 != 0) {
            g.setColor(-1);
            // The digit is hidden on every fifth tick so it blinks.
            Util.drawNumber(g, this.images[3], 9, 9, x - 4, this.keypadY - 35, this.hintDigit, 0);
        }

        g.drawImage(this.images[2], x - 7, this.keypadY - 54 + this.ticks % 2, 0);
        if (this.step == 40 && this.ticks % 10 != 0) {
            g.setColor(-1);
            g.drawString("中键", x + 32, this.keypadY - 40, 0);
        }

    }

    private final void drawMagicDemo(Graphics g) {
        this.drawKeypad(g);
        if (this.magicActive) {
            if (this.castPose) {
                ImageDrawer.drawRegion(g, this.images[4], 1, 1, 32, 48, ScreenSize.centerX - 15, this.heroY);
                // Cleared during painting, so the pose depends on a paint happening between the
                // cast and the next frame.
                this.castPose = false;
            } else {
                ImageDrawer.drawRegion(g, this.images[4], 0, 1, 32, 48, ScreenSize.centerX - 15, this.heroY);
            }

            if (this.ticks % 15 != 0) {
                g.setColor(-1);
                g.drawString("使用攻击魔法", ScreenSize.centerX, 20 + Util.lineHeight, 17);
            }

            this.magicEffect.drawTile(g, ScreenSize.centerX - 15, this.magicY, 2, this.ticks % 8, this.images[5]);
            // drawTile may leave a clip set, so the clip is reset to the whole screen.
            g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
        } else {
            ImageDrawer.drawRegion(g, this.images[4], 0, 1, 32, 48, ScreenSize.centerX - 15, this.heroY);
        }

    }

    /**
     * Drops every image reference and requests garbage collection; paint and update need images,
     * so they must not run afterwards.
     */
    public final void release() {
        if (this.images != null) {
            for(int i = 0; i < this.images.length; ++i) {
                this.images[i] = null;
            }

            this.images = null;
        }

        System.gc();
    }

    /**
     * Pages = ceiling of lines / linesPerPage: 5 lines at 2 per page gives 2 + 1 = 3, and an empty
     * list gives 1. The page also resets to 0.
     */
    private void computePageCount() {
        this.page = 0;
        if (this.linesPerPage == 1) {
            this.pageCount = this.lines.size();
        } else if (this.lines.size() <= this.linesPerPage) {
            this.pageCount = 1;
        } else if (this.lines.size() % this.linesPerPage == 0) {
            this.pageCount = this.lines.size() / this.linesPerPage;
        } else {
            this.pageCount = this.lines.size() / this.linesPerPage + 1;
        }

    }

    /**
     * Wraps each combat paragraph to the screen width minus 20, matching the 10px left margin used
     * when drawing, then recomputes the pages.
     */
    private final void buildLines() {
        this.lines = null;
        System.gc();
        this.lines = new Vector();

        for(int i = 0; i < this.combatTexts.length; ++i) {
            Util.wrapText(this.lines, this.combatTexts[i], ScreenSize.width - 20, 0);
        }

        this.computePageCount();
    }
}

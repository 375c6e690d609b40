/*
 * Plays a timed intro cutscene and then hands control to a TutorialScreen. initScene is called
 * repeatedly until it returns true, starting music, loading images and calling reset on the way.
 * After that, tick advances an integer state (0, 50, 100 … 360) and render draws whatever that
 * state shows. Both read the same counters: sceneTimer, fadeAlpha, slideOffset, the clip edges and
 * the crowd counters. Images are freed at state 354, before the tutorial is created at 358, and
 * from 360 on, painting, updates and key input all go to the tutorial.
 */
package ui.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import abcd.GameCanvas;
import abcd.GameConfig;
import elements.TutorialScreen;
import tools.ImageDrawer;
import tools.InputMapper;
import tools.Music;
import tools.ScreenSize;
import tools.Util;
import ui.Screen;

public final class TitleScene extends Screen {

    /**
     * Ticks spent in the current state; most states reset it to 0 on leaving, and tick wraps it to
     * 0 past 100000.
     */
    public int sceneTimer = 0;

    /**
     * Ticks since the last accepted key press; onKeyPressed ignores presses until it reaches 3.
     */
    public int inputTick = 0;

    /**
     * Crowd build-up step for state 200, raised every second tick from 0 until it passes 4; values
     * 1 to 4 pick drawPeople variants.
     */
    private int crowdStep = 0;

    /**
     * Index into bounceOffsets, cycled every third tick from state 200 on and wrapped back to 0
     * after the last entry.
     */
    private int patternIndex = 0;

    /**
     * How many times drawBackdrop draws images[7] for each patternIndex, alternating 3 and 2.
     */
    private int[] bounceOffsets = { 3, 2, 3, 2, 3, 2, 3, 2 };

    private TutorialScreen tutorial = null;

    private Image[] images = null;

    /**
     * Height of each black letterbox bar; reset sets it to (ScreenSize.height - 120) >> 1, so a
     * 320 px screen gets 100 px bars and a 120 px band between them.
     */
    private int topBarHeight = 0;

    /**
     * Intro step; tick moves it forward and render switches on it, with 360 meaning the tutorial
     * owns the screen.
     */
    private int state = 0;

    /**
     * Vertical anchor of the scene, 75 px below the top bar.
     */
    private int baseY = 0;

    /**
     * Frame index for images[2]; it climbs to 7 in state 50, falls to -1 in state 300, and -1
     * hides the frame.
     */
    private int slideOffset = 0;

    private Vector lines = null;

    /**
     * Frame index into blackImage, from 0 to 9, used as an overlay; tick lowers it to fade in and
     * raises it to fade out.
     */
    private int fadeAlpha = 0;

    /**
     * Frame of images[3] in state 50; it counts up to 7, then jumps to 10, which fails the < 8
     * check and freezes it.
     */
    private int frameCount = 0;

    /**
     * Selects which textLines entry loadTextLines wraps and drawText shows.
     */
    private int phase = 0;

    /**
     * Width of the left half revealed in state 150; it grows by 2 each tick to centerX while
     * clipRight shrinks to centerX.
     */
    private int clipLeft = 0;

    private int clipRight = ScreenSize.width;

    private Image blackImage = null;

    /**
     * Evaluated while topBarHeight is still 0 (giving 120); reset recomputes it, e.g. 100 + 120 +
     * 33 = 253 on a 320 px screen.
     */
    private int textY = topBarHeight + 120 + topBarHeight / 3;

    private int scrollX = 0;

    /**
     * One caption per phase 0, 1 and 2.
     */
    private String[] textLines = { "\u8fbe\u59c6\u4e4b\u5854\u4e3a\u4f55\u5982\u6b64\u5bc2\u9759\uff0c\u7a76\u7adf\u53d1\u751f\u4e86\u4ec0\u4e48\u4e8b\uff1f", "\u771f\u662f\u6709\u8da3\u5440\uff01\u4e9a\u7279\u9c81\u90a3\u4e00\u4f19\u4eba\u80fd\u62b5\u8fbe\u4f55\u5904\uff0c\u5c31\u8ba9\u6211\u4eec\u770b\u770b\u5427\u3002", "\u5c5e\u4e0b\u9075\u547d" };

    public TitleScene(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Clears to black, then either paints the tutorial or draws the intro layer for the current
     * state, with the letterbox bars on top.
     */
    public final void render(Graphics graphics) {
        fillScreen(graphics, 0);
        graphics.setFont(Util.font);
        if (this.state >= 360) {
            switch(this.state) {
                case 360:
                    if (this.tutorial != null) {
                        this.tutorial.paint(graphics);
                    }
                    break;
                default:
                    break;
            }
        } else {
            // frameY places images[2] 40 px above baseY; bottomY is the bottom anchor for
            // images[4].
            int frameY = this.baseY - 40;
            int bottomY = this.baseY - 20;
            // Every state up to 150 draws images[0] as the base picture; later states draw their
            // own background.
            if (this.state <= 150) {
                graphics.drawImage(this.images[0], ScreenSize.centerX, this.baseY, 17);
            }

            switch(this.state) {
                case 0:
                    // Full-screen blackImage frames at fadeAlpha form the fade from black at the
                    // start.
                    this.drawTiles(graphics, 0, 10, this.blackImage, null);
                    break;
                case 50:
                    // The images[3] animation plays beside images[2] while slideOffset counts up.
                    ImageDrawer.drawFrame(graphics, this.images[3], this.frameCount, 46, 26, ScreenSize.centerX + 5, this.baseY + 3);
                    ImageDrawer.drawFrame(graphics, this.images[2], this.slideOffset, 16, 52, ScreenSize.centerX + 20, frameY);
                    break;
                case 100:
                    ImageDrawer.drawFrame(graphics, this.images[2], this.slideOffset, 16, 52, ScreenSize.centerX + 20, frameY);
                    this.drawBars(graphics);
                    this.drawText(graphics);
                    break;
                case 150:
                    // the two halves slide in from the left and right edges
                    int clipHeight = this.images[4].getHeight();
                    // Clip to the left reveal strip, 0 to clipLeft, inside the band between the
                    // bars.
                    graphics.setClip(0, this.topBarHeight, this.clipLeft, clipHeight);
                    graphics.drawImage(this.images[4], ScreenSize.centerX, bottomY, 33);
                    if (this.clipLeft < ScreenSize.centerX) {
                        // Anchor 40 is RIGHT|BOTTOM, so images[5] rides on the moving left edge
                        // until it meets the centre.
                        graphics.drawImage(this.images[5], this.clipLeft, this.baseY, 40);
                    }

                    graphics.setClip(0, this.topBarHeight, ScreenSize.width, clipHeight);
                    // Clip to the right strip, from clipRight to the screen edge; anchor 36
                    // (LEFT|BOTTOM) then pins images[6] to that edge.
                    graphics.setClip(this.clipRight, this.topBarHeight, ScreenSize.width - this.clipRight, clipHeight);
                    graphics.drawImage(this.images[4], ScreenSize.centerX, bottomY, 33);
                    if (this.clipRight > ScreenSize.centerX) {
                        graphics.drawImage(this.images[6], this.clipRight, this.baseY, 36);
                    }

                    // The clip must be restored to the full screen, or the frame draw and drawBars
                    // would be cut to the right strip.
                    graphics.setClip(0, 0, ScreenSize.width, ScreenSize.height);
                    ImageDrawer.drawFrame(graphics, this.images[2], this.slideOffset, 16, 52, ScreenSize.centerX + 20, frameY);
                    break;
                case 200:
                    if (this.crowdStep <= 4) {
                        // crowdStep 0 and 1 keep images[0] as the background; later steps switch
                        // to images[1].
                        graphics.drawImage(this.crowdStep != 0 && this.crowdStep != 1 ? this.images[1] : this.images[0], ScreenSize.centerX, this.baseY, 17);
                        graphics.drawImage(this.images[4], ScreenSize.centerX, bottomY, 33);
                        switch(this.crowdStep) {
                            case 0:
                                graphics.drawImage(this.images[7], ScreenSize.centerX - 23, this.topBarHeight - 10, 20);
                                break;
                            case 1:
                                this.drawPeople(graphics, this.crowdStep);
                                break;
                            case 2:
                                this.drawPeople(graphics, this.crowdStep);
                                ImageDrawer.drawFrame(graphics, this.images[9], 2, 70, 37, ScreenSize.centerX - 35, this.topBarHeight + 25);
                                break;
                            case 3:
                                this.drawPeople(graphics, this.crowdStep);
                                ImageDrawer.drawFrame(graphics, this.images[9], 1, 70, 37, ScreenSize.centerX - 35, this.topBarHeight + 25);
                                break;
                            case 4:
                                // Step 4 reuses the three-group crowd but shows frame 0 of
                                // images[9].
                                this.drawPeople(graphics, 3);
                                ImageDrawer.drawFrame(graphics, this.images[9], 0, 70, 37, ScreenSize.centerX - 35, this.topBarHeight + 25);
                        }
                    } else {
                        // After crowdStep passes 4, the scene shows the same backdrop as the later
                        // states.
                        this.drawBackdrop(graphics, bottomY);
                    }

                    ImageDrawer.drawFrame(graphics, this.images[2], this.slideOffset, 16, 52, ScreenSize.centerX + 20, frameY);
                    break;
                case 250:
                    this.drawBackdrop(graphics, bottomY);
                    ImageDrawer.drawFrame(graphics, this.images[2], this.slideOffset, 16, 52, ScreenSize.centerX + 20, frameY);
                    this.drawBars(graphics);
                    this.drawText(graphics);
                    break;
                case 290:
                    this.drawBackdrop(graphics, bottomY);
                    ImageDrawer.drawFrame(graphics, this.images[2], this.slideOffset, 16, 52, ScreenSize.centerX + 20, frameY);
                    this.drawBars(graphics);
                    this.drawText(graphics);
                    break;
                case 300:
                    this.drawBackdrop(graphics, bottomY);
                    // A slideOffset of -1, reached in state 300, stops drawing images[2].
                    if (this.slideOffset >= 0) {
                        ImageDrawer.drawFrame(graphics, this.images[2], this.slideOffset, 16, 52, ScreenSize.centerX + 20, frameY);
                    }
                    break;
                case 350:
                    this.drawBackdrop(graphics, bottomY);
                    // Black tiles over the whole screen fade it out as fadeAlpha rises from 0 to
                    // 9.
                    this.drawTiles(graphics, 0, 10, this.blackImage, null);
                    break;
                default:
                    break;
            }

            // These three states draw the bars themselves before drawText so that the caption sits
            // over the bottom bar; the others get bars drawn last.
            if (this.state != 100 && this.state != 250 && this.state != 290) {
                this.drawBars(graphics);
            }

        }
    }

    /**
     * Shared background for state 200 onward; the images[7] draw count follows
     * bounceOffsets[patternIndex] and changes every third tick.
     */
    private final void drawBackdrop(Graphics graphics, int bottomY) {
        graphics.drawImage(this.images[1], ScreenSize.centerX, this.baseY, 17);
        graphics.drawImage(this.images[4], ScreenSize.centerX, bottomY, 33);

        for(int i = 0; i < this.bounceOffsets[this.patternIndex]; ++i) {
            graphics.drawImage(this.images[7], ScreenSize.centerX - 23, this.topBarHeight - 10, 20);
        }

        graphics.drawImage(this.images[8], ScreenSize.centerX, this.topBarHeight + 40, 17);
        graphics.drawImage(this.images[8], ScreenSize.centerX, this.topBarHeight + 40, 17);
        ImageDrawer.drawFrame(graphics, this.images[9], 0, 70, 37, ScreenSize.centerX - 35, this.topBarHeight + 25);
    }

    /**
     * Draws the crowd for count 1, 2 or 3 (any other value is treated as 3), only while
     * ui.game.GameCanvas.verifyChecksum0() returns false.
     */
    private void drawPeople(Graphics graphics, int count) {
        Object unused = null;
        if (!ui.game.GameCanvas.verifyChecksum0()) {
            if (count == 1) {
                for(int i = 0; i < 2; ++i) {
                    graphics.drawImage(this.images[7], ScreenSize.centerX - 23, this.topBarHeight - 10, 20);
                }

                graphics.drawImage(this.images[8], ScreenSize.centerX, this.topBarHeight + 40, 17);
            } else if (count == 2) {
                for(int i = 0; i < 3; ++i) {
                    graphics.drawImage(this.images[7], ScreenSize.centerX - 23, this.topBarHeight - 10, 20);
                    if (i != 2) {
                        graphics.drawImage(this.images[8], ScreenSize.centerX, this.topBarHeight + 40, 17);
                    }
                }
            } else {
                for(int i = 0; i < 3; ++i) {
                    graphics.drawImage(this.images[7], ScreenSize.centerX - 23, this.topBarHeight - 10, 20);
                    graphics.drawImage(this.images[8], ScreenSize.centerX, this.topBarHeight + 40, 17);
                }
            }

        }
    }

    /**
     * Advances one frame of the state machine; each state reads sceneTimer, then the shared
     * counters tick at the end.
     */
    public final void tick() {
        Object unused = null;
        // The state machine and the timers advance only while ui.game.GameCanvas.verifyChecksum1() returns
        // false.
        if (!ui.game.GameCanvas.verifyChecksum1()) {
            // intro states advance in steps; 360 hands over to the tutorial screen
            switch(this.state) {
                case 0:
                    // reset starts fadeAlpha at 9; the first 10 ticks bring it to 0, and the state
                    // holds until tick 30.
                    if (this.sceneTimer < 10) {
                        if (--this.fadeAlpha <= 0) {
                            this.fadeAlpha = 0;
                        }
                    } else if (this.sceneTimer >= 30) {
                        // sceneTimer is set to 1, not 0, so state 50 lasts one tick less before
                        // its 25-tick exit.
                        this.sceneTimer = 1;
                        this.fadeAlpha = 9;
                        this.state = 50;
                    }
                    break;
                case 50:
                    if (++this.slideOffset >= 7) {
                        this.slideOffset = 7;
                    }

                    // The images[3] animation starts once slideOffset reaches 4 and steps every
                    // second tick.
                    if (this.sceneTimer % 2 == 0 && this.slideOffset >= 4 && this.frameCount < 8) {
                        ++this.frameCount;
                        this.frameCount = this.frameCount > 7 ? 10 : this.frameCount;
                    }

                    if (this.sceneTimer >= 25) {
                        this.sceneTimer = 0;
                        // The wrapped caption must be ready before state 100 draws it;
                        // loadTextLines uses phase, still 0 here.
                        this.loadTextLines();
                        this.fadeAlpha = 9;
                        this.state = 100;
                    }
                    break;
                case 100:
                    // Caption timeline: fade in over ticks 0 to 9, hold, fade out over 50 to 59,
                    // leave at 60.
                    if (this.sceneTimer < 10) {
                        if (--this.fadeAlpha <= 0) {
                            this.fadeAlpha = 0;
                        }
                    } else if (this.sceneTimer >= 50 && this.sceneTimer < 60) {
                        if (++this.fadeAlpha >= 9) {
                            this.fadeAlpha = 9;
                        }
                    } else if (this.sceneTimer >= 60) {
                        this.sceneTimer = 0;
                        this.fadeAlpha = 6;
                        this.state = 150;
                    }
                    break;
                case 150:
                    // Each edge moves 2 px a tick and clamps on the tick after it overshoots, so
                    // both end exactly at centerX; e.g. width 240 takes 60 ticks.
                    if (this.clipLeft >= ScreenSize.centerX) {
                        this.clipLeft = ScreenSize.centerX;
                    } else {
                        this.clipLeft = this.clipLeft + 2;
                    }

                    if (this.clipRight <= ScreenSize.centerX) {
                        this.clipRight = ScreenSize.centerX;
                    } else {
                        this.clipRight = this.clipRight - 2;
                    }

                    // The state changes only when both halves have met.
                    if (this.clipLeft == ScreenSize.centerX && this.clipRight == ScreenSize.centerX) {
                        this.fadeAlpha = 0;
                        this.sceneTimer = 0;
                        this.state = 200;
                    }
                    break;
                case 200:
                    // crowdStep rises on even ticks, reaching 5 after about 10 ticks; after that
                    // only the backdrop pattern cycles.
                    if (this.crowdStep <= 4) {
                        if (this.sceneTimer % 2 == 0) {
                            ++this.crowdStep;
                        }
                    } else if (this.sceneTimer % 3 == 0) {
                        ++this.patternIndex;
                        this.patternIndex = this.patternIndex > this.bounceOffsets.length - 1 ? 0 : this.patternIndex;
                    }

                    if (this.sceneTimer >= 30) {
                        this.sceneTimer = 0;
                        this.phase = 1;
                        // phase is set before loadTextLines so that the second caption is wrapped.
                        this.loadTextLines();
                        this.fadeAlpha = 9;
                        this.state = 250;
                    }
                    break;
                case 250:
                    if (this.sceneTimer % 3 == 0) {
                        ++this.patternIndex;
                        this.patternIndex = this.patternIndex > this.bounceOffsets.length - 1 ? 0 : this.patternIndex;
                    }

                    // Second caption: fade in over 10 ticks, fade out over 70 to 79, then move to
                    // phase 2.
                    if (this.sceneTimer < 10) {
                        if (--this.fadeAlpha <= 0) {
                            this.fadeAlpha = 0;
                        }
                    } else if (this.sceneTimer >= 70 && this.sceneTimer < 80) {
                        if (++this.fadeAlpha >= 9) {
                            this.fadeAlpha = 9;
                        }
                    } else if (this.sceneTimer >= 80) {
                        this.sceneTimer = 0;
                        this.phase = 2;
                        this.loadTextLines();
                        this.fadeAlpha = 9;
                        this.state = 290;
                    }
                    break;
                case 290:
                    if (this.sceneTimer % 3 == 0) {
                        ++this.patternIndex;
                        this.patternIndex = this.patternIndex > this.bounceOffsets.length - 1 ? 0 : this.patternIndex;
                    }

                    if (this.sceneTimer < 10) {
                        if (--this.fadeAlpha <= 0) {
                            this.fadeAlpha = 0;
                        }
                    } else if (this.sceneTimer >= 30 && this.sceneTimer < 40) {
                        if (++this.fadeAlpha >= 9) {
                            this.fadeAlpha = 9;
                        }
                    } else if (this.sceneTimer >= 40) {
                        this.sceneTimer = 0;
                        this.state = 300;
                    }
                    break;
                case 300:
                    if (this.sceneTimer % 3 == 0) {
                        ++this.patternIndex;
                        this.patternIndex = this.patternIndex > this.bounceOffsets.length - 1 ? 0 : this.patternIndex;
                    }

                    // images[2] slides back down one frame per tick and stops at -1, where render
                    // hides it.
                    --this.slideOffset;
                    if (this.slideOffset <= -1) {
                        this.slideOffset = -1;
                    }

                    if (this.sceneTimer >= 20) {
                        this.sceneTimer = 0;
                        // fadeAlpha restarts at 0 so that state 350 can fade the screen to black.
                        this.fadeAlpha = 0;
                        this.state = 350;
                    }
                    break;
                case 350:
                    // Leaves after 9 ticks, once the black overlay reaches its last frame.
                    ++this.fadeAlpha;
                    if (this.fadeAlpha >= 9) {
                        this.sceneTimer = 0;
                        this.state = 354;
                    }
                    break;
                case 354:
                    // render uses no image in states 354 and 358, so the images can be dropped
                    // here before the tutorial is built.
                    this.freeImages();
                    this.state = 358;
                    break;
                case 358:
                    this.tutorial = null;
                    // Creating the tutorial takes its own tick, separate from freeing memory;
                    // reset jumps straight here when the intro is off.
                    this.tutorial = new TutorialScreen(this.canvas);
                    this.state = 360;
                    break;
                case 360:
                    if (this.tutorial != null) {
                        this.tutorial.update();
                    }
                    break;
                default:
                    break;
            }

            // sceneTimer wraps past 100000 to stay bounded; inputTick keeps counting and is
            // cleared only by an accepted key press.
            ++this.sceneTimer;
            this.sceneTimer = this.sceneTimer > 100000 ? 0 : this.sceneTimer;
            ++this.inputTick;
        }
    }

    public final void onKeyPressed(int keyCode) {
        // Presses that come less than 3 ticks after the last accepted one are dropped without
        // resetting the counter.
        if (this.inputTick >= 3) {
            this.inputTick = 0;
            int action = InputMapper.mapKey(keyCode);
            // During the intro, keys are consumed but do nothing; only state 360 forwards the
            // mapped action.
            if (this.state >= 350) {
                if (this.state == 360 && this.tutorial != null) {
                    this.tutorial.onKey(action);
                }

            }
        }
    }

    public final void onKeyReleased(int keyCode) {
        // A key release restarts the tutorial once it is active.
        if ((this.state == 360) && (this.tutorial != null)) {
            this.tutorial.restart();
        }
    }

    /**
     * Taps go through onKeyPressed, so they share its 3-tick gate and are forwarded only in state
     * 360.
     */
    public final void onPointerPressed(int x, int y) {
        // the bottom corners act as the soft keys
        if (Util.inRect(x, y, 0, ScreenSize.height - 25, 44, ScreenSize.height)) {
            onKeyPressed(-6);
        } else if (Util.inRect(x, y, ScreenSize.width - 44, ScreenSize.height - 25, ScreenSize.width, ScreenSize.height)) {
            onKeyPressed(-7);
        }
    }

    /**
     * Covers everything above and below the central 120 px band.
     */
    private final void drawBars(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, ScreenSize.width, this.topBarHeight);
        graphics.fillRect(0, ScreenSize.height - this.topBarHeight, ScreenSize.width, this.topBarHeight);
    }

    /**
     * Rewraps textLines[phase] into lines at screen width minus 6 px; this must run after phase
     * changes and before drawText.
     */
    private void loadTextLines() {
        this.lines = null;
        this.lines = new Vector();
        Util.wrapText(this.lines, this.textLines[this.phase], ScreenSize.width - 6, 0);
    }

    /**
     * Draws the caption in white, then overlays blackImage strips at fadeAlpha to fade it.
     */
    private void drawText(Graphics graphics) {
        if (this.lines != null) {
            graphics.setColor(16777215);
            int textWidth = Util.stringWidth(this.textLines[this.phase]);
            int i = 0;
            // A caption that fits is drawn as one line at textY; otherwise the wrapped lines start
            // at topBarHeight + 125, spaced by Util.lineHeight.
            if (textWidth < ScreenSize.width) {
                graphics.drawString(this.textLines[this.phase], ScreenSize.centerX, this.textY, 17);
            } else {
                for(; i < this.lines.size(); ++i) {
                    graphics.drawString((String)this.lines.elementAt(i), ScreenSize.centerX, this.topBarHeight + 120 + 5 + i * Util.lineHeight, 17);
                }
            }

            // topBarHeight / 32 + 1 strips of 32 px cover the bottom bar, e.g. 100 / 32 + 1 = 4
            // strips over 128 px.
            for(i = 0; i < this.topBarHeight / 32 + 1; ++i) {
                ImageDrawer.drawFrame(graphics, this.blackImage, this.fadeAlpha, 240, 32, 0, this.topBarHeight + 120 + i * 32);
            }

        }
    }

    /**
     * Draws 10 rows of 32 px tiles starting at row rows - 10; with rows 10 they cover y = 0 to
     * 320, using fadeAlpha as the frame and first when which is 0.
     */
    private void drawTiles(Graphics graphics, int which, int rows, Image first, Image second) {
        for(int row = rows - 10; row < rows; ++row) {
            Image tile;
            Graphics target;
            if (which == 0) {
                target = graphics;
                tile = first;
            } else {
                target = graphics;
                tile = second;
            }

            ImageDrawer.drawFrame(target, tile, this.fadeAlpha, 240, 32, 0 + this.scrollX, row * 32);
        }

    }

    private static void fillScreen(Graphics graphics, int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, ScreenSize.width, ScreenSize.height);
    }

    /**
     * Drops images, text and the black image, stops the title music unless
     * GameConfig.skipSoundPrompt is set, and releases the tutorial.
     */
    public final void release() {
        this.freeImages();
        this.lines = null;
        this.blackImage = null;
        if (!GameConfig.skipSoundPrompt && GameConfig.music != null) {
            GameConfig.music.stop();
            GameConfig.music.close();
            GameConfig.music = null;
        }

        if (this.tutorial != null) {
            this.tutorial.release();
            this.tutorial = null;
        }

        System.gc();
    }

    /**
     * Clears each slot and then the array, so render must not reach a state that reads images
     * afterwards.
     */
    private void freeImages() {
        if (this.images != null) {
            for(int i = 0; i < this.images.length; ++i) {
                if (this.images[i] != null) {
                    this.images[i] = null;
                }
            }

            this.images = null;
        }

        System.gc();
    }

    /**
     * Does one loading step per call, using the inherited loadStep; steps other than 2, 5 and 7
     * only advance, and 7 returns true without advancing.
     */
    public final boolean initScene() {
        switch(loadStep) {
            case 2:
                // Any previous track is stopped and closed before the title MIDI is created; it
                // plays only when sound is on.
                if (!GameConfig.skipSoundPrompt) {
                    if (GameConfig.music != null) {
                        GameConfig.music.stop();
                        GameConfig.music.close();
                        GameConfig.music = null;
                    }

                    GameConfig.music = new Music("/sound/1.mid", 0, -1);
                    if (GameConfig.soundOn) {
                        GameConfig.music.play();
                    }
                }
                break;
            case 5:
                // Images are loaded only when the intro will play; with no intro, reset skips
                // straight to state 358.
                if (GameConfig.playIntro) {
                    this.loadImages();
                }
                break;
            case 7:
                this.reset();
                return true;
        }

        ++loadStep;
        return false;
    }

    private void reset() {
        Object unused = null;
        // State is initialised only while ui.game.GameCanvas.verifyChecksum1() returns false;
        // otherwise the fields keep their current values.
        if (!ui.game.GameCanvas.verifyChecksum1()) {
            this.sceneTimer = 0;
            if (!GameConfig.playIntro) {
                this.state = 358;
            } else {
                this.fadeAlpha = 9;
                // The layout depends on the screen height: e.g. height 320 gives bars of 100,
                // baseY 175 and textY 253.
                this.topBarHeight = ScreenSize.height - 120 >> 1;
                this.textY = this.topBarHeight + 120 + this.topBarHeight / 3;
                this.baseY = this.topBarHeight + 75;
                this.frameCount = 0;
                this.slideOffset = 0;
                this.phase = 0;
                this.crowdStep = 0;
                this.patternIndex = 0;
                this.clipLeft = 0;
                this.clipRight = ScreenSize.width;
                this.state = 0;
            }
        }
    }

    /**
     * Index order matters: render and the draw helpers refer to these slots by number, 0 to 9.
     */
    private final void loadImages() {
        this.images = null;
        this.images = new Image[10];
        this.images[0] = Util.loadImage("/title/22.png");
        this.images[1] = Util.loadImage("/title/11.png");
        this.images[2] = Util.loadImage("/title/33.png");
        this.images[3] = Util.loadImage("/title/quan.png");
        this.images[4] = Util.loadImage("/title/9.png");
        this.images[5] = Util.loadImage("/title/L.png");
        this.images[6] = Util.loadImage("/title/R.png");
        this.images[7] = Util.loadImage("/title/15.png");
        this.images[8] = Util.loadImage("/title/16.png");
        this.images[9] = Util.loadImage("/title/14.png");
        this.blackImage = Util.loadImage("/Intro/black.png");
    }
}

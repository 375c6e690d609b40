/*
 * Draws and times the in-game heads-up display: a status panel of HP, MP, experience and gold,
 * segmented HP, MP and enemy bars, a scrolling message banner, pop-up tips, a coin-gain note, a
 * three-step countdown, and particle and spark effects. The owner calls update once per frame to
 * advance timers, scrolling and particles, then calls render and the effect draw methods with the
 * same Graphics. updateSparks and drawSparks run the level-up effect. Values come from static
 * GameProgress, GameConfig and GameScreen fields, and from the GameScreen2 passed in, whose
 * stageScene supplies the hero position and tick. release drops the images, both pools and the
 * game reference.
 */
package elements;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import abcd.GameConfig;
import tools.GameStrings;
import tools.ScreenSize;
import tools.ImageDrawer;
import tools.Util;
import ui.game.GameCanvas;
import ui.game.GameScreen;
import ui.game.GameScreen2;
import ui.game.Spark;

// 游戏 HUD 界面——状态栏、血条/魔条/经验条、提示信息与粒子效果等
public final class Hud {
	/**
	 * Millisecond time of the last countdown step. While it is 0, updateTimer does not count, and
	 * stopTimer sets it back to 0.
	 */
	public long startTime = 0;
	private long now = 0;
	private long elapsed = 0;
	/**
	 * Countdown value that drawBars shows at the right edge. startTimer sets it to 3, and each
	 * elapsed second in updateTimer takes one away.
	 */
	private int remainingTicks = 3;
	public boolean timerActive = false;
	public GameScreen2 game = null;
	public Image[] images = null;
	private int panelWidth = 0; // Bars X offset from screen centre
	private int panelOffsetY = 0; // Panel Y offset
	/**
	 * Number of 4-pixel cells across a full bar, so a full bar is cellSize * 4 pixels wide.
	 * initLayout sets 11, 16 or 20 from the screen width; other widths keep 20.
	 */
	public int cellSize = 20;
	public boolean showPanel = true;
	/**
	 * While any of the three effect flags is set, update spawns and moves particles.
	 * updateParticles clears one flag each time the particle in the last pool slot finishes.
	 */
	public boolean hpRefillEffect = false;
	public boolean mpRefillEffect = false;
	public boolean spawnEnabled = false;
	public boolean effectThree = false;
	public int frameCount = 0;
	public int effectTimer = 0;
	/**
	 * Particle pool for the refill effects. spawnParticle returns at once while this is null.
	 */
	public Item[] particles = null;
	/**
	 * Pool for level-up sparks, allocated with 30 slots by resetState; a null slot is free.
	 */
	public Item[] sparks = null;
	public boolean showMessage = false;
	public String message = "<新任务>，请查看<系统菜单>里的<任务日志>"; // Quest / scroll message
	public int messageX = ScreenSize.width; // Message scroll X position
	/**
	 * Measured once from the initial message. The scroll limit in update keeps using this width
	 * even if message is replaced later.
	 */
	private int messageWidth = Util.stringWidth(message);
	public boolean tipShown = false;
	private int tipIndex = 0;
	private int tipTimer = 0;
	public boolean shieldActive = false;
	/**
	 * Width reserved for the coin note, sized for a three-digit amount.
	 */
	private final int coinTextWidth = Util.stringWidth("获得金钱x000");
	public int coinTimer = 0;
	public int coinGain = 0;

	/**
	 * Sets layout sizes and the spark pool first, then loads the images that every draw method
	 * indexes into. The canvas argument is not stored.
	 */
	public Hud(abcd.GameCanvas canvas, GameScreen2 game) {
		this.game = game;
		initLayout();
		loadImages();
	}

	/**
	 * In gameStage 2 or 3 only the bars are drawn. Otherwise the order is: the status panel; then,
	 * while GameScreen.state is 0, at most one of banner, tip box or shield text (in that
	 * priority); then the coin note; and the bars last, so they sit on top.
	 */
	public final void render(Graphics graphics) {
		if (GameScreen2.gameStage == 2 || GameScreen2.gameStage == 3) {
			drawBars(graphics);
			return;
		}
		if (showPanel)
			drawStatusPanel(graphics);
		if (GameScreen.state == 0) {
			if (showMessage) {
				graphics.setColor(0);
				graphics.fillRect(0, 0, ScreenSize.width, Util.bannerHeight);
				Util.drawText(graphics, message, messageX, 2);
			} else if (tipShown) {
				graphics.setFont(Util.font);
				// Tips 1 and 5 pass 1 as the last drawMessageBox argument and all other tips pass
				// 0. Every other argument is the same.
				if (tipIndex == 1 || tipIndex == 5)
					Util.drawMessageBox(graphics, GameStrings.errorMessages[tipIndex], ScreenSize.centerX, ScreenSize.centerY, 10322788,
							0xD2B182, 0, 0xffff00, 4, 1);
				else
					Util.drawMessageBox(graphics, GameStrings.errorMessages[tipIndex], ScreenSize.centerX, ScreenSize.centerY, 10322788,
							0xD2B182, 0, 0xffff00, 4, 0);
			} else if (shieldActive) {
				graphics.setColor(0);
				graphics.fillRect(0, 0, ScreenSize.width, Util.bannerHeight);
				// Skipping ticks that are multiples of 20 makes the shield text blink.
				if (game.stageScene.tick % 20 != 0)
					Util.drawText(graphics, "激活了<魔法护盾>", ScreenSize.centerX - (Util.stringWidth("激活了<魔法护盾>") >> 1), 2);
			}
			if (coinTimer > 0 && coinGain > 0) {
				// The coin note blinks by skipping ticks that are multiples of 5. coinTimer only
				// advances on frames where the note is drawn, and resetCoinPopup clears the note
				// once coinTimer passes 10.
				if (game.stageScene.tick % 5 != 0) {
					int x = ScreenSize.width - coinTextWidth;
					int y = GameConfig.hudY - Util.lineHeight;
					graphics.setColor(0);
					graphics.fillRect(x, y, coinTextWidth, Util.lineHeight);
					graphics.setColor(0xFFFFFF);
					graphics.drawString("获得金钱x" + coinGain, x, y, 20);
					if (++coinTimer > 10)
						resetCoinPopup();
				}
			}
		}
		drawBars(graphics);
	}

	// Two-layer horizontal progress bar at the very bottom: dark base + yellow/orange fill
	public final void renderProgressBar(Graphics graphics) {
		graphics.setColor(0x29303D);
		graphics.fillRect(0, ScreenSize.height - 4, ScreenSize.width, 4);
		graphics.setColor(0x666666);
		graphics.fillRect(1, ScreenSize.height - 3, ScreenSize.width - 2, 1);
		// At level 28 the fill is exp measured against expTable[0] from zero. Above 28 it shows
		// progress within the current level: exp minus expTable[level-29], over nextExp minus that
		// same base. Below 28 only the empty base is drawn.
		if (GameProgress.level == 28) {
			graphics.setColor(0xE49B2E);
			graphics.fillRect(0, ScreenSize.height - 4, scaleToWidth(ScreenSize.width, GameProgress.exp, GameProgress.expTable[0]), 4);
			graphics.setColor(0xFFFF00);
			graphics.fillRect(1, ScreenSize.height - 3, scaleToWidth(ScreenSize.width, GameProgress.exp, GameProgress.expTable[0]) - 2, 1);
		} else if (GameProgress.level > 28) {
			graphics.setColor(0xE49B2E);
			graphics.fillRect(0, ScreenSize.height - 4, scaleToWidth(ScreenSize.width, GameProgress.exp - GameProgress.expTable[GameProgress.level - 29], GameProgress.nextExp - GameProgress.expTable[GameProgress.level - 29]), 4);
			graphics.setColor(0xFFFF00);
			graphics.fillRect(1, ScreenSize.height - 3, scaleToWidth(ScreenSize.width, GameProgress.exp - GameProgress.expTable[GameProgress.level - 29], GameProgress.nextExp - GameProgress.expTable[GameProgress.level - 29]) - 2, 1);
		}
	}

	// (value * width) / total, result truncated to int
	private static int scaleToWidth(int width, int value, int total) {
		// The 1000000 factors cancel out. The long arithmetic keeps value * width from overflowing
		// an int. A total of 0 throws ArithmeticException.
		return (int) (value * width * 1000000L / (total * 1000000L));
	}
	/**
	 * Per-frame step: ages the tip, wraps the scene's actionTimer, regenerates MP, advances refill
	 * particles, scrolls the banner and ticks the countdown.
	 */
	public final void update() {
		if (tipShown)
			if (++tipTimer > 15) {
				tipTimer = 0;
				tipShown = false;
			}
		// actionTimer wraps back to 3, not to 0, once it reaches 100000.
		if (++game.stageScene.actionTimer >= 100000)
			game.stageScene.actionTimer = 3;
		if (game.mpRestoreTime > 0)
			game.regenerateMp();
		if (hpRefillEffect || mpRefillEffect || effectThree) {
			// Each frame tries to add one particle at the hero's y, offset in x by Util.random(1,
			// 32).
			spawnParticle(game.stageScene.hero.x + Util.random(1, 32), game.stageScene.hero.y);
			updateParticles();
		}
		if (showMessage) {
			// The banner moves 3 pixels left per frame. On a 240-pixel screen with a message width
			// W, it is hidden after about (240 + W) / 3 frames, then returns to the right edge.
			messageX -= 3;
			if (messageX <= -messageWidth) {
				messageX = ScreenSize.width;
				showMessage = false;
			}
		}
		if (timerActive)
			updateTimer();
	}

	/**
	 * Images and the game reference are dropped, so no draw or update call may follow without a
	 * new Hud.
	 */
	public final void release() {
		if (images != null) {
			for (int i = 0; i < images.length; i++)
				images[i] = null;
			images = null;
		}
		game = null;
		clearParticles();
		particles = null;
		clearSparks();
		sparks = null;
	}

	public final void renderStatusIcon(Graphics graphics, int x, int y, int tick) {
		// The icon from images[9] is drawn only on ticks divisible by 3, and only for the first
		// three such ticks, because frameCount is not reset in this class.
		if (hpRefillEffect) {
			drawParticles(graphics, 0x98FF93);
			if (tick % 3 == 0) {
				if (++frameCount <= 3)
					ImageDrawer.drawRegion(graphics, images[9], 4, 1, 18, 18, x + 7, y - 18);
			}
		} else if (mpRefillEffect) {
			drawParticles(graphics, 0xFCBCCE);
			if (tick % 3 == 0) {
				if (++frameCount <= 3)
					ImageDrawer.drawRegion(graphics, images[9], 6, 1, 18, 18, x + 7, y - 18);
			}
		}
	}

	public final void renderEffectOverlay(Graphics graphics, int tick) {
		// Alternates the particle colour every fourth tick, mixing the colours of both refill
		// effects.
		if (effectThree)
			drawParticles(graphics, tick % 4 == 0 ? 0xFCBCCE : 0x98FF93);
	}

	/**
	 * The panel starts 76 pixels from the right edge, and 8 pixels from the top when the screen is
	 * shorter than 300 pixels. Numbers are right-aligned at width - 4 in 13-pixel rows: HP
	 * current/max, MP current/max, then exp and gold.
	 */
	private void drawStatusPanel(Graphics graphics) {
		int x = ScreenSize.width - 76;
		int y = 15;
		if (ScreenSize.height < 300)
			y = 8;
		ImageDrawer.drawRegion(graphics, images[1], 3, 1, 26, 13, x, y);
		ImageDrawer.drawFrame(graphics, images[1], 7, 13, 13, x + 0, y + 13);
		ImageDrawer.drawFrame(graphics, images[1], 8, 13, 13, x + 13, y + 13);
		ImageDrawer.drawFrame(graphics, images[1], 9, 13, 13, x + 0, y + 13 + 13);
		ImageDrawer.drawFrame(graphics, images[1], 10, 13, 13, x + 13, y + 13 + 13);
		ImageDrawer.drawRegion(graphics, images[1], 4, 1, 26, 13, x, y + 13 + 13 + 13);
		x = ScreenSize.width - 4;
		y = y + 10;
		Util.drawNumber(graphics, images[2], 6, 7, x - 30, y, GameProgress.hp);
		graphics.drawImage(images[5], x - 18, y, 0x28);
		Util.drawNumber(graphics, images[2], 6, 7, x, y, GameProgress.maxHp);
		Util.drawNumber(graphics, images[2], 6, 7, x - 30, y + 13, GameProgress.mp);
		graphics.drawImage(images[5], x - 18, y + 13, 0x28);
		Util.drawNumber(graphics, images[2], 6, 7, x, y + 13, GameProgress.maxMp);
		Util.drawNumber(graphics, images[2], 6, 7, x, y + 13 * 2, GameProgress.exp);
		Util.drawNumber(graphics, images[2], 6, 7, x, y + 13 * 3, GameProgress.gold);
	}

	/**
	 * x ends up as the left edge of the fills: centre minus panelWidth, plus 20 for the frame
	 * icons. Each bar is built from 4x4 clipped cells of images[8]; the first, middle and last
	 * cells read different source offsets. Example: cellSize 20, hp 47 of 100 gives barWidth 37
	 * and 10 segments; nine full cells cover 36 pixels, and the last cell is clipped to 37 % 4 = 1
	 * pixel.
	 */
	private void drawBars(Graphics graphics) {
		int x = ScreenSize.centerX - panelWidth;
		if (timerActive && remainingTicks > 0 && GameScreen2.gameStage == 0)
			Util.drawNumber(graphics, Spark.image, 10, 16, ScreenSize.width - 30, ScreenSize.centerY, remainingTicks);
		graphics.drawImage(images[0], 0, GameConfig.hudY, 20);
		x += 20;
		int y = GameConfig.hudY + panelOffsetY;
		ImageDrawer.drawFrame(graphics, images[7], 0, 20, 13, x - 20, y);
		ImageDrawer.drawFrame(graphics, images[7], 1, 20, 13, x - 20, y + 18);
		Util.drawRepeated(graphics, images[4], 0, x, y, 4, 13, cellSize + 1);
		Util.drawRepeated(graphics, images[4], 1, x, y + 18, 4, 13, cellSize + 1);
		int segments = 0;
		int barWidth = 0;
		// In GameScreen.state 5 the HP fill and its loss strip are not drawn.
		if (GameScreen.state != 5) {
			barWidth = calcBarWidth(GameProgress.hp, GameProgress.maxHp);
			segments = GameProgress.hp == GameProgress.maxHp ? barWidth / 4 : barWidth / 4 + 1;
			for (int i = 0; i < segments; i++) {
				if (i == 0) {
					graphics.setClip(x + 2, y + 2, 4, 4);
					graphics.drawImage(images[8], x + 2, y + 2, 0);
				} else if (i < segments - 1) {
					graphics.setClip(x + 2 + (i << 2), y + 2, 4, 4);
					graphics.drawImage(images[8], x + 2 + (i << 2) - 4, y + 2, 0);
				} else if (GameProgress.hp == GameProgress.maxHp) {
					graphics.setClip(x + 2 + (i << 2), y + 2, 4, 4);
					graphics.drawImage(images[8], x + 2 + (i << 2) - 8, y + 2, 0);
				} else {
					graphics.setClip(x + 2 + (i << 2), y + 2, barWidth % 4, 4);
					graphics.drawImage(images[8], x + 2 + (i << 2) - 8, y + 2, 0);
				}
			}
			// The clip is restored to the full screen so that later drawing in the same frame is
			// not cut off.
			graphics.setClip(0, 0, ScreenSize.width, ScreenSize.height);
			// The green strip after the HP fill shows lastHpLoss, which shrinks by half each frame,
			// rounding up: 10, 5, 3, 2, 1.
			if (GameProgress.hp != GameProgress.maxHp && GameProgress.lastHpLoss > 0 && GameProgress.hp > 0) {
				graphics.setColor(0x39A45D);
				graphics.fillRect(x + 2 + barWidth, y + 2, calcBarWidth(GameProgress.lastHpLoss, GameProgress.maxHp), 4);
				GameProgress.lastHpLoss -= GameProgress.lastHpLoss >> 1;
			}
		}
		// The MP row sits 5 pixels below HP inside the same frame and samples the sprite 4 rows
		// higher.
		if (GameProgress.mp > 0) {
			barWidth = calcBarWidthAlt(GameProgress.mp, GameProgress.maxMp);
			segments = GameProgress.mp == GameProgress.maxMp ? barWidth / 4 : barWidth / 4 + 1;
			for (int i = 0; i < segments; i++) {
				if (i == 0) {
					graphics.setClip(x + 2, y + 7, 4, 4);
					graphics.drawImage(images[8], x + 2, y + 7 - 4, 0);
				} else if (i < segments - 1) {
					graphics.setClip(x + 2 + (i << 2), y + 7, 4, 4);
					graphics.drawImage(images[8], x + 2 + (i << 2) - 4, y + 7 - 4, 0);
				} else if (GameProgress.mp == GameProgress.maxMp) {
					graphics.setClip(x + 2 + (i << 2), y + 7, 4, 4);
					graphics.drawImage(images[8], x + 2 + (i << 2) - 8, y + 7 - 4, 0);
				} else {
					graphics.setClip(x + 2 + (i << 2), y + 7, barWidth % 4, 4);
					graphics.drawImage(images[8], x + 2 + (i << 2) - 8, y + 7 - 4, 0);
				}
			}
			graphics.setClip(0, 0, ScreenSize.width, ScreenSize.height);
		}
		// The enemy bar sits on the lower frame and is drawn only while enemyHp is positive.
		if (GameProgress.enemyHp > 0) {
			barWidth = calcBarWidth(GameProgress.enemyHp, GameProgress.enemyMaxHp);
			segments = GameProgress.enemyHp == GameProgress.enemyMaxHp ? barWidth / 4 : barWidth / 4 + 1;
			for (int i = 0; i < segments; i++) {
				if (i == 0) {
					graphics.setClip(x + 2, y + 20, 4, 4);
					graphics.drawImage(images[8], x + 2, y + 20 - 8, 0);
				} else if (i < segments - 1) {
					graphics.setClip(x + 2 + (i << 2), y + 20, 4, 4);
					graphics.drawImage(images[8], x + 2 + (i << 2) - 4, y + 20 - 8, 0);
				} else if (GameProgress.enemyHp == GameProgress.enemyMaxHp) {
					graphics.setClip(x + 2 + (i << 2), y + 20, 4, 4);
					graphics.drawImage(images[8], x + 2 + (i << 2) - 8, y + 20 - 8, 0);
				} else {
					graphics.setClip(x + 2 + (i << 2), y + 20, barWidth % 4, 4);
					graphics.drawImage(images[8], x + 2 + (i << 2) - 8, y + 20 - 8, 0);
				}
			}
			graphics.setClip(0, 0, ScreenSize.width, ScreenSize.height);
			if (GameProgress.lastDamage > 0) {
				graphics.setColor(0xC84545);
				graphics.fillRect(x + 2 + barWidth, y + 20, calcBarWidth(GameProgress.lastDamage, GameProgress.enemyMaxHp), 4);
				// The red strip after the third bar decays the same way, as lastDamage loses half of
				// itself each frame.
				GameProgress.lastDamage -= GameProgress.lastDamage >> 1;
			}
		}
	}

	private int calcBarWidth(int value, int max) {
		// Converts value to pixels out of cellSize * 4. Example: cellSize 20, value 30, max 120
		// gives 80 * 30 / 120 = 20. A max of 0 throws ArithmeticException.
		return (int) (((long) cellSize << 2) * 1000000L * value / ((long) max * 1000000L));
	}

	private int calcBarWidthAlt(int value, int max) {
		// Same formula as calcBarWidth; only the MP bar uses it.
		return (int) (((long) cellSize << 2) * 1000000L * value / ((long) max * 1000000L));
	}

	/**
	 * Uses c1 on frames where GameScreen2.frameCounter is a multiple of 8, and c2 on all others.
	 */
	public static void setColorByBlink(Graphics graphics, int c1, int c2) {
		if (GameScreen2.frameCounter % 8 == 0)
			graphics.setColor(c1);
		else
			graphics.setColor(c2);
	}

	private void updateTimer() {
		// The countdown runs only in stages 7–18 or 21–23, while GameScreen.state is 0 and
		// startTime is set. Outside these conditions it pauses without losing ticks.
		if (((GameConfig.stage > 6 && GameConfig.stage <= 18) || (GameConfig.stage >= 21 && GameConfig.stage <= 23))
				&& GameScreen.state == 0 && startTime > 0) {
			now = GameCanvas.currentTime();
			elapsed = now - startTime;
			// The int cast applies to elapsed before the division.
			int seconds = (int) elapsed / 1000;
			if (seconds >= 1) {
				// Timing restarts from the current time, so time beyond one full second is
				// dropped, and a step can run a frame long.
				startTime = GameCanvas.currentTime();
				now = 0;
				elapsed = 0;
				--remainingTicks;
				if (remainingTicks <= 0)
					stopTimer();
			}
		}
	}

	/**
	 * startTime must be nonzero for updateTimer to count, and this sets it.
	 */
	public final void startTimer() {
		startTime = GameCanvas.currentTime();
		timerActive = true;
		remainingTicks = 3;
	}

	private void stopTimer() {
		// When verifyChecksum0 returns true, the method returns before clearing anything, so
		// timerActive stays set.
		if (GameCanvas.verifyChecksum0()) {
			return;
		}
		timerActive = false;
		startTime = 0;
		now = 0;
		elapsed = 0;
		remainingTicks = 0;
	}

	/**
	 * Polls the clock against game.lastTime. A lastTime of 0 turns healing off until something
	 * sets it again.
	 */
	public final void regenerateHp() {
		if (game.lastTime > 0) {
			game.t = GameCanvas.currentTime();
			game.deltaT = game.t - game.lastTime;
			if ((int) game.deltaT / 1000 >= 1) {
				if (GameProgress.hp < GameProgress.maxHp) {
					game.lastTime = GameCanvas.currentTime();
					// While HP is below max, this heals once per second. Stages 14–16 and 0–10 give
					// 1 HP, plus 2 more when equipped[4] matches slotIndex(29). Other stages give
					// only those 2. At full HP lastTime becomes 0, which stops the checks.
					if ((GameConfig.stage >= 14 && GameConfig.stage <= 16) || (GameConfig.stage >= 0 && GameConfig.stage <= 10)) {
						GameProgress.healHp(1);
						if (GameProgress.equipped[4] == GameProgress.slotIndex(29))
							GameProgress.healHp(2);
					} else if (GameProgress.equipped[4] == GameProgress.slotIndex(29))
						GameProgress.healHp(2);
				} else
					game.lastTime = 0;
			}
		}
	}

	/**
	 * Fills only the first free slot. When that is the last slot, life is fixed at 5 and spawning
	 * stops, so the pool fills once per effect until it is cleared.
	 */
	private void spawnParticle(int x, int y) {
		if (particles == null || !spawnEnabled)
			return;
		for (int i = 0; i < particles.length; i++) {
			if (particles[i] == null) {
				int radius = Util.random(0, 1);
				int life = Util.random(1, 5);
				if (i == particles.length - 1) {
					life = 5;
					spawnEnabled = false;
				}
				particles[i] = new Item(life, radius + 2, x, y, 12, 60, 15, radius);
				return;
			}
		}
	}

	private void drawParticles(Graphics graphics, int color) {
		if (particles != null)
			for (int i = 0; i < particles.length; i++)
				if (particles[i] != null && particles[i].state == 1)
					particles[i].drawColored(graphics, color);
	}

	private void updateParticles() {
		if (particles != null)
			for (int i = 0; i < particles.length; i++)
				if (particles[i] != null) {
					particles[i].update();
					// The effect ends when the last particle's state reaches 0. Only one flag is
					// cleared per pass, in the order hpRefillEffect, mpRefillEffect, effectThree.
					if (i == particles.length - 1 && particles[particles.length - 1].state == 0) {
						if (hpRefillEffect)
							hpRefillEffect = false;
						else if (mpRefillEffect)
							mpRefillEffect = false;
						else if (effectThree)
							effectThree = false;
					}
				}
	}

	/**
	 * Empties every slot but keeps the array. System.gc only requests a collection.
	 */
	public final void clearParticles() {
		if (particles != null)
			for (int i = 0; i < particles.length; i++)
				if (particles[i] != null)
					particles[i] = null;
		System.gc();
	}

	/**
	 * Fills free slots in order, placing sparks below the hero's feet. Offsets 6..11 or 21..26
	 * give frame 2, 4 pixels lower; 12..20 give frame 3, 8 pixels lower; all others give frame 1.
	 * The loop stops after filling an index that is a positive multiple of 5, so the first call
	 * fills slots 0..5 and the next fills 6..10.
	 */
	public final void spawnSpark() {
		if (sparks == null)
			return;
		for (int i = 0; i < sparks.length; i++) {
			if (sparks[i] == null) {
				int offsetX = Util.random(1, 32);
				int x = game.stageScene.hero.x - 2 + offsetX;
				int y = game.stageScene.hero.y + game.stageScene.hero.height + 3;
				int life = Util.random(3, 5);
				// With life from Util.random(3, 5), speed falls in the range 8..10.
				int speed = life + 5;
				int frame;
				if (offsetX >= 6 && offsetX <= 26) {
					if ((offsetX >= 6 && offsetX < 12) || (offsetX > 20 && offsetX <= 26)) {
						frame = 2;
						y += 4;
					} else {
						frame = 3;
						y += 8;
					}
				} else
					frame = 1;
				sparks[i] = new Item(life, speed, x, y, 5, 100, frame);
				if (i > 0 && i % 5 == 0)
					break;
			}
		}
	}

	/**
	 * While leveledUp is set, draws a 32x20 ellipse starting 32 pixels below y, orange on ticks
	 * divisible by 3 and yellow on the rest.
	 */
	public static void drawGlow(Graphics graphics, int x, int y, int tick) {
		if (GameProgress.leveledUp) {
			graphics.setClip(0, 0, ScreenSize.width, ScreenSize.height);
			if (tick % 3 == 0)
				graphics.setColor(0xFFAA00);
			else
				graphics.setColor(0xFFEE00);
			graphics.fillArc(x, y + 32, 32, 20, 0, 360);
		}
	}

	public final void drawSparks(Graphics graphics) {
		if (GameProgress.leveledUp) {
			graphics.setClip(0, 0, ScreenSize.width, ScreenSize.height);
			if (sparks != null)
				for (int i = 0; i < sparks.length; i++)
					if (sparks[i] != null && sparks[i].state == 1)
						sparks[i].draw(graphics);
		}
	}

	/**
	 * Finished sparks free their slots. On the 31st call the whole effect ends and leveledUp is
	 * cleared, whether or not sparks remain.
	 */
	public final void updateSparks() {
		if (sparks != null)
			for (int i = 0; i < sparks.length; i++)
				if (sparks[i] != null) {
					sparks[i].step();
					if (sparks[i].state == 0)
						sparks[i] = null;
				}
		if (++effectTimer > 30) {
			effectTimer = 0;
			clearSparks();
			GameProgress.leveledUp = false;
		}
	}

	private void clearSparks() {
		if (sparks != null)
			for (int i = 0; i < sparks.length; i++)
				if (sparks[i] != null)
					sparks[i] = null;
		System.gc();
	}

	public final void resetCoinPopup() {
		// When verifyChecksum1 returns true, the popup values are left as they are.
		if (GameCanvas.verifyChecksum1()) {
			return;
		}
		coinTimer = 0;
		coinGain = 0;
	}

	private void initLayout() {
		// When verifyChecksum1 returns true, the sizes keep their defaults and resetState is
		// skipped, which leaves sparks null.
		if (GameCanvas.verifyChecksum1()) {
			return;
		}
		// Only widths 176, 208 and 240 change the defaults of 0, 0 and 20.
		if (ScreenSize.width == 176) {
			panelWidth = 32;
			panelOffsetY = 23;
			cellSize = 11;
		} else if (ScreenSize.width == 208) {
			panelWidth = 42;
			panelOffsetY = 23;
			cellSize = 16;
		} else if (ScreenSize.width == 240) {
			panelWidth = 52;
			panelOffsetY = 30;
			cellSize = 20;
		}
		resetState();
	}

	/**
	 * Maps a caller's tip code to an index into GameStrings.errorMessages. Codes 1 and 3 share
	 * index 2.
	 */
	public final void showTip(int index) {
		// Indexes 2 and anything above 8 leave tipIndex unchanged, but still turn the
		// tip on.
		switch (index) {
		case 0:
			tipIndex = 1;
			break;
		case 1:
			tipIndex = 2;
			break;
		case 3:
			tipIndex = 2;
			break;
		case 4:
			tipIndex = 4;
			break;
		case 5:
			tipIndex = 3;
			break;
		case 6:
			tipIndex = 5;
			break;
		case 7:
			tipIndex = 6;
			break;
		case 8:
			tipIndex = 7;
			break;
		}
		tipShown = true;
	}

	private void resetState() {
		showPanel = true;
		spawnEnabled = false;
		hpRefillEffect = false;
		mpRefillEffect = false;
		effectThree = false;
		shieldActive = false;
		clearTip();
		// Each call replaces any earlier spark pool with a new empty one.
		sparks = new Item[30];
	}

	/**
	 * Ends the level-up sparks and hides the banner and tip. The countdown, coin note and refill
	 * effects are left untouched.
	 */
	public final void reset() {
		GameProgress.leveledUp = false;
		effectTimer = 0;
		clearSparks();
		showMessage = false;
		messageX = ScreenSize.width;
		clearTip();
	}

	public final void clearTip() {
		tipShown = false;
		tipIndex = 0;
	}

	/**
	 * Draw methods use the fixed indexes 0, 1, 2, 4, 5, 7, 8 and 9; for example, 8 is the bar cell
	 * sprite and 9 is the refill icon strip.
	 */
	private void loadImages() {
		images = new Image[10];
		images[0] = Util.loadImage("/ui/1.png");
		images[1] = Util.loadImage("/ui/5.png");
		images[2] = Util.loadImage("/ui/55.png");
		images[3] = Util.loadImage("/ui/2.png");
		images[4] = Util.loadImage("/ui/333.png");
		images[5] = Util.loadImage("/ui/4.png");
		images[7] = Util.loadImage("/ui/head_2.png");
		images[8] = Util.loadImage("/ui/444.png");
		images[9] = Util.loadImage("/pro/pro_he16.png");
	}
}

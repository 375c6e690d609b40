/*
 * Plays an intro as a tick-driven state machine: state 0 flickers between two pictures, state 10
 * runs black bars forward, state 30 drops the /game/over.png logo while the bars run back, and
 * state 40 waves a prompt until a key sets GameConfig.returnToMenu and switches to screen 3. tick
 * advances timer, frame and the indexes, and render only reads them. Without GameConfig.playIntro,
 * initScene loads only the logo and starts at state 30.
 */
package ui.intro;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import abcd.GameCanvas;
import abcd.GameConfig;
import tools.ImageDrawer;
import tools.ScreenSize;
import tools.Util;
import ui.Screen;

public final class IntroScreen extends Screen {
	/**
	 * Shared counter: the flicker picture and its duration in state 0, the black-bar frame in
	 * states 10 and 30.
	 */
	public int frame = 0;

	private Image imageA = null;
	private Image imageB = null;
	private Image imageBlack = null;
	private Image imageOver = null;

	// Number of ticks each flicker frame is shown in state 0
	private int[] frameDurations = { 10, 10, 5, 5, 3, 3, 2, 2, 1, 1, 1, 1, 1,
			1, 1, 1, 1, 1, 1, 1, 1, 1 };

	private int state = 0;

	/**
	 * Logo top y for each tick of state 30; the values overshoot and settle for a bounce, and the
	 * B list serves screens under 300 pixels tall.
	 */
	private int[] yPositionsA = { 10, 35, 55, 85, 120, 170, 157, 165, 160, 165 };
	private int[] yPositionsB = { 10, 35, 55, 85, 135, 120, 130, 125, 130 };
	private int posIndex = 0;

	private String promptText = "请按任意键继续";
	private int promptWidth = 0;

	private int[] waveOffsets = { 0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 3, 2, 1, 0,
			0, 0, 0, 0, 0, 0 };
	/**
	 * Starts at 6 so waveIndex - i stays at or above 0 for the seven characters of promptText.
	 */
	private int waveIndex = 6;

	private int timer = 0;

	public IntroScreen(GameCanvas game) {
		canvas = game;
	}

	public final boolean initScene() {
		// Measured once because drawPrompt centres the text with half this width every frame.
		promptWidth = Util.stringWidth(promptText);

		if (GameConfig.playIntro) {
			imageA = Util.loadImage("/Intro/jiewei1.png");
			imageB = Util.loadImage("/Intro/jiewei.png");
			imageBlack = Util.loadImage("/Intro/black.png");
			imageOver = Util.loadImage("/game/over.png");
			state = 0;
			timer = 0;
			frame = 0;
		} else {
			imageOver = Util.loadImage("/game/over.png");
			// imageBlack stays null here, which is why render's state 30 draws bars only when
			// playIntro is set.
			state = 30;
			timer = 0;
			frame = 0;
		}

		return true;
	}

	public final void onKeyPressed(int keyCode) {
		if (state == 40) {
			GameConfig.returnToMenu = true;
			canvas.switchScreen(3);
		}
	}

	public final void onKeyReleased(int keyCode) {

	}

	public final void render(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, ScreenSize.width, ScreenSize.height);

		switch (state) {
		case 0:
			if (frame % 2 == 0) {
				// Anchor 3 is HCENTER | VCENTER; even frames show imageB, odd frames imageA.
				g.drawImage(imageB, ScreenSize.centerX, ScreenSize.centerY, 3);
			} else {
				g.drawImage(imageA, ScreenSize.centerX, ScreenSize.centerY, 3);
			}
			break;

		case 10:
			g.drawImage(imageA, ScreenSize.centerX, ScreenSize.centerY, 3);
			if (timer > 10 && timer <= 20) {
				drawBlackBars(g);
			}
			break;

		case 30:
			drawLogo(g);
			// Bars appear only in the first ten ticks of the intro path, while tick counts frame
			// back down.
			if (!GameConfig.playIntro || timer >= 10) {
			} else {
				drawBlackBars(g);
			}
			break;

		case 40:
			drawLogo(g);
			drawPrompt(g);
			break;
		}
	}

	/**
	 * 绘制游戏标志
	 */
	private final void drawLogo(Graphics g) {
		// tick clamps posIndex against the array chosen by the same 300-pixel test, so the index
		// stays in range.
		int y = yPositionsA[posIndex];

		if (ScreenSize.height < 300) {
			y = yPositionsB[posIndex];
		}

		g.drawImage(imageOver, ScreenSize.centerX, y, 17);
	}

	/**
	 * 绘制提示文字
	 */
	private final void drawPrompt(Graphics g) {
		if (promptText != null) {
			g.setColor(0xFFFFFFFF);

			// x steps by Util.charWidth and y lifts by waveOffsets[waveIndex - i]; with waveIndex
			// 9, characters 0, 1, 2 rise 3, 2, 1 pixels, so the bump moves right as waveIndex
			// grows.
			for (int i = 0; i < promptText.length(); i++) {
				g.setFont(Util.font);
				g
						.drawString(promptText.substring(i, i + 1),
								(ScreenSize.centerX + 8) + (i * Util.charWidth)
										- (promptWidth >> 1),
								(ScreenSize.height - 5) - waveOffsets[waveIndex - i],
								33);
			}
		}
	}

	/**
	 * 波浪效果偏移
	 */
	private final void advanceWave() {
		waveIndex++;
		// At index 6 all seven characters read zero offsets, so the wave restarts flat.
		if (waveIndex > waveOffsets.length - 1) {
			waveIndex = 6;
		}
	}

	/**
	 * 绘制黑边效果
	 */
	private final void drawBlackBars(Graphics g) {
		// Ten 32-pixel rows (y = i << 5) span 320 pixels, all using the current frame.
		for (int i = 0; i < 10; i++) {
			ImageDrawer.drawFrame(g, imageBlack, frame, 240, 32, 0, i << 5);
		}
	}

	public final void tick() {
		switch (state) {
		case 0:
			// The test is strict and timer is 1 after the reset tick's increment, so a duration of
			// 10 shows the picture for 11 ticks.
			if (timer > frameDurations[frame]) {
				timer = 0;

				frame++;
				if (frame >= frameDurations.length) {
					frame = 0;
					timer = 0;
					state = 10;
				}
			}
			break;

		case 10:
			// frame climbs one per tick from timer 11 and hits 9 at timer 19, ending the state.
			if (timer > 10 && timer <= 20) {
				frame = frame + 1 > 9 ? 9 : (frame + 1);

				if (frame == 9) {
					frame = 9;
					timer = 0;
					posIndex = 0;
					state = 30;
				}
			}
			break;

		case 30:
			// posIndex steps once per tick, then holds on the last entry.
			if (ScreenSize.height >= 300) {
				posIndex = posIndex + 1 > yPositionsA.length - 1 ? yPositionsA.length - 1
						: (posIndex + 1);
			} else {
				posIndex = posIndex + 1 > yPositionsB.length - 1 ? yPositionsB.length - 1
						: (posIndex + 1);
			}

			// While timer is below 10, frame falls toward 0 for the reversed bars; the state ends
			// only once timer passes 30.
			if (timer < 10) {
				frame = frame - 1 < 0 ? 0 : (frame - 1);
				break;
			}
			if (timer > 30) {
				timer = 0;
				state = 40;
			}
			break;

		case 40:
			advanceWave();
			break;
		}

		// Wrapping at 100000 keeps the counter from overflowing.
		timer++;
		if (timer > 100000) {
			timer = 0;
		}
	}

	public final void release() {
		imageA = null;
		imageB = null;
		imageBlack = null;
		System.gc();
	}

	public final void onPointerPressed(int x, int y) {
		
	}
}

/*
 * Shows a splash logo, optionally asks whether to enable sound, then plays a frame-by-frame title
 * animation before switching the canvas to screen 3. One timer, incremented at the end of every
 * tick, drives both the state changes in tick and the picture render picks in each state. Key
 * presses and corner taps, both mapped to codes -6 and -7, leave the prompt. initScene must fill
 * images before render runs, and release frees them with the shared music object.
 */
package ui.logo;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import abcd.GameCanvas;
import abcd.GameConfig;
import tools.ImageDrawer;
import tools.InputMapper;
import tools.Music;
import tools.ScreenSize;
import tools.Util;
import ui.Screen;

public final class LogoScreen extends Screen {
	private int timer = 0;
	private Image[] images = null;
	/**
	 * States: -100 splash, -50 sound prompt, -30 title animation; the constructor starts at -100.
	 */
	public int state = 0;
	private int scrollX1 = 0;
	private int scrollOrigin = 0;
	private int scrollX2 = 0;
	private int logoX = 0;

	public LogoScreen(GameCanvas game) {
		canvas = game;
		state = -100;
	}

	public final boolean initScene() {
		// Loading runs only when loadStep is 0 and then returns true; any other value only
		// increments loadStep and returns false.
		switch (loadStep) {
		case 0:
			if (!GameConfig.skipSoundPrompt) {
				// The music object exists only when the prompt is not skipped; onKeyPressed and
				// release both rely on that.
				GameConfig.music = new Music("/sound/sound1.mid", 0, 1);
			}

			// Centres a 176-pixel title area and a 208-pixel scroll span: on a 240-pixel screen
			// logoX is 32, scrollOrigin 16, scrollX1 16 and scrollX2 -192.
			logoX = (ScreenSize.width - 176) >> 1;
			scrollOrigin = (ScreenSize.width - 208) >> 1;
			scrollX1 = scrollOrigin;
			scrollX2 = scrollOrigin - 208;

			images = new Image[12];
			images[0] = Util.loadImage("/logo/gameLogo.png");
			images[1] = Util.loadImage("/logo/11.png");
			images[2] = Util.loadImage("/logo/bg.png");
			images[3] = Util.loadImage("/logo/logo2.png");
			images[4] = Util.loadImage("/logo/logo0.png");
			images[5] = Util.loadImage("/logo/logo1.png");
			images[6] = Util.loadImage("/logo/xian.png");
			images[7] = Util.loadImage("/logo/logo51.png");
			images[8] = Util.loadImage("/logo/logo5.png");
			images[9] = Util.loadImage("/logo/logo52.png");
			images[10] = Util.loadImage("/logo/logo3.png");
			images[11] = Util.loadImage("/logo/logo4.png");

			return true;

		default:
			loadStep += 1;
			return false;
		}
	}

	public final void render(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, ScreenSize.width, ScreenSize.height);

		// With logoX 32 these are 44, 42 and 146: the title's left edge and the left and right
		// slots the animation uses.
		int titleX = logoX + 12;
		int leftX = logoX + 10;
		int rightX = logoX + 114;

		switch (state) {
		case -100:
			g.drawImage(images[0], ScreenSize.centerX, ScreenSize.centerY, 3);
			break;

		case -50:
			g.drawImage(images[0], ScreenSize.centerX, ScreenSize.centerY, 3);

			g.setColor(0xffffffff);
			g.drawString("是否开启音效", ScreenSize.centerX, ScreenSize.height - 44, 33);

			// width / 8 + 1 tiles cover widths that are not multiples of 8, e.g. 31 tiles on a
			// 240-pixel screen; anchor 20 is TOP | LEFT.
			for (int i = 0; i < (ScreenSize.width / 8 + 1); i++) {
				g.drawImage(images[6], i * 8, ScreenSize.height - 34, 20);
			}

			g.setClip(0, 0, 240, 320);

			if (GameConfig.skipSoundPrompt) {
				break;
			}

			// Yes
			ImageDrawer.drawFrame(g, images[1], 0, 21, 22, 0, ScreenSize.height - 25);
			// No
			ImageDrawer.drawFrame(g, images[1], 1, 21, 22, ScreenSize.width - 21,
					ScreenSize.height - 25);
			break;

		case -30:
			g.drawImage(images[2], ScreenSize.centerX, ScreenSize.centerY, 3);

			// Limits the animation to a 156 by 83 box, so pieces sliding past it are cut off; the
			// clip is reset to the whole screen at the end of this case.
			g.setClip(logoX + 10, ScreenSize.centerY - 48, 156, 83);
			// Each timer value picks a fixed arrangement: below 6 the three title parts sit still,
			// at 6 they drop 15 pixels, ticks 7 and 9 match no branch and leave only the
			// background in the box, and from 21 the final layout holds until tick moves on at 40.
			if (timer < 6) {
				g.drawImage(images[3], titleX, ScreenSize.centerY - 23, 20);
				g.drawImage(images[4], titleX + 52, ScreenSize.centerY - 15, 20);
				g.drawImage(images[5], titleX + 52 + 51, ScreenSize.centerY - 15, 20);
			} else if (timer == 6) {
				g.drawImage(images[3], titleX, ScreenSize.centerY - 23 + 15, 20);
				g.drawImage(images[4], titleX + 52, ScreenSize.centerY, 20);
				g.drawImage(images[5], titleX + 52 + 51, ScreenSize.centerY, 20);
			} else if (timer == 8) {
				g.drawImage(images[8], logoX + 62, ScreenSize.centerY - 42, 20);
			} else if (timer == 10) {
				g.drawImage(images[8], logoX + 62, ScreenSize.centerY - 42, 20);
				g.drawImage(images[7], rightX, ScreenSize.centerY - 32, 20);
			} else if (timer == 11 || timer == 13) {
				g.drawImage(images[7], leftX, ScreenSize.centerY - 32, 20);
				g.drawImage(images[9], rightX, ScreenSize.centerY - 32, 20);
			} else if (timer == 12) {
				g.drawImage(images[9], leftX, ScreenSize.centerY - 32, 20);
				g.drawImage(images[8], logoX + 62, ScreenSize.centerY - 42, 20);
				g.drawImage(images[7], rightX, ScreenSize.centerY - 32, 20);
			} else if (timer == 14) {
				g.drawImage(images[3], logoX + 62 + 2, ScreenSize.centerY - 10, 20);
				g.drawImage(images[8], rightX, ScreenSize.centerY - 42, 20);
			} else if (timer == 15) {
				g.drawImage(images[8], leftX, ScreenSize.centerY - 42, 20);
				g.drawImage(images[3], logoX + 62 + 2, ScreenSize.centerY - 16, 20);
			} else if (timer == 16) {
				g.drawImage(images[3], logoX + 62 + 2, ScreenSize.centerY - 16 - 6, 20);
				g.drawImage(images[8], rightX, ScreenSize.centerY - 42, 20);
			} else if (timer == 17) {
				g.drawImage(images[10], leftX + 2, ScreenSize.centerY - 10 - 6, 20);
				g.drawImage(images[3], logoX + 62 + 2, ScreenSize.centerY - 16 - 6 - 4, 20);
			} else if (timer == 18) {
				g.drawImage(images[10], leftX + 2, ScreenSize.centerY - 16 - 6, 20);
				g.drawImage(images[3], logoX + 62 + 2, ScreenSize.centerY - 16 - 6, 20);
				g.drawImage(images[8], rightX, ScreenSize.centerY - 42 - 6, 20);
			} else if (timer == 19) {
				g
						.drawImage(images[10], leftX + 2,
								ScreenSize.centerY - 16 - 6 - 4, 20);
				g.drawImage(images[3], logoX + 62 + 2, ScreenSize.centerY - 16 - 6, 20);
			} else if (timer == 20) {
				g.drawImage(images[10], leftX + 2, ScreenSize.centerY - 16 - 6, 20);
				g.drawImage(images[3], logoX + 62 + 2, ScreenSize.centerY - 16 - 6, 20);
				g.drawImage(images[11], rightX + 2, ScreenSize.centerY - 12, 20);
			} else if (timer >= 21) {
				g.drawImage(images[10], leftX + 2, ScreenSize.centerY - 16 - 6, 20);
				g.drawImage(images[3], logoX + 62 + 2, ScreenSize.centerY - 16 - 6, 20);
				g.drawImage(images[11], rightX + 2, ScreenSize.centerY - 10 - 12, 20);
			}

			g.setClip(0, 0, ScreenSize.width, ScreenSize.height);
			break;
		}
	}

	public final void tick() {
		switch (state) {
		case -100:
			// With the prompt enabled the splash lasts until timer reaches 5; otherwise it runs
			// until timer 21 and goes straight to the title.
			if (!GameConfig.skipSoundPrompt && timer > 4) {
				timer = 0;
				state = -50;
				break;
			}
			if (timer > 20) {
				timer = 0;
				state = -30;
			}
			break;

		case -50:
			// Both wrap by 208 at the same tick, keeping scrollX2 208 behind: from 16 and -192
			// they reach 224 and 16 after 52 ticks and snap back to 16 and -192.
			scrollX1 += 4;
			scrollX2 += 4;
			if (scrollX1 >= scrollOrigin + 208) {
				scrollX1 = scrollOrigin;
			}
			if (scrollX2 >= scrollOrigin) {
				scrollX2 = scrollOrigin - 208;
			}
			break;

		case -30:
			// timer was reset on entering -30, so the title plays for about 40 ticks before the
			// switch.
			if (timer >= 40) {
				canvas.switchScreen(3);
			}
			break;
		}

		// Shared by every state; wrapping at 100000 keeps it from overflowing.
		timer++;
		if (timer > 100000) {
			timer = 0;
		}
	}

	public final void onPointerPressed(int x, int y) {
		// Taps that Util.inRect places between (0, height - 25) and (44, height) are passed on as
		// key -6, and the matching bottom-right box as -7, where the yes and no icons are drawn.
		if (Util.inRect(x, y, 0, ScreenSize.height - 25, 44, ScreenSize.height)) {
			onKeyPressed(-6);
			return;
		}

		if (Util.inRect(x, y, ScreenSize.width - 44, ScreenSize.height - 25, ScreenSize.width,
				ScreenSize.height)) {
			onKeyPressed(-7);
		}
	}

	public final void onKeyPressed(int keyCode) {
		int n;

		// Both real keys and the codes sent by onPointerPressed go through InputMapper before the
		// switch.
		n = InputMapper.mapKey(keyCode);

		// Only the sound prompt reacts: -6 turns sound on, -7 off, and either restarts timer for
		// the title animation.
		if (state == -50) {
			switch (n) {
			case -6:
				GameConfig.soundOn = true;
				timer = 0;
				scrollX1 = 0;
				state = -30;
				break;

			case -7:
				GameConfig.soundOn = false;
				timer = 0;
				scrollX1 = 0;
				state = -30;
				break;
			}

			// The skip check matters because GameConfig.music is created in initScene only when
			// the prompt is not skipped.
			if (!GameConfig.skipSoundPrompt && GameConfig.soundOn) {
				GameConfig.music.play();
			}
		}
	}

	public final void onKeyReleased(int keyCode) {

	}

	private void releaseImages() {
		// Requires initScene to have filled images; with images still null, images.length throws a
		// NullPointerException.
		for (int i = 0; i < images.length; i++) {
			if (images[i] != null) {
				images[i] = null;
			}
		}

		images = null;
		System.gc();
	}

	public final void release() {
		// Music is stopped and closed before the shared reference is cleared, so the next screen
		// finds no music object.
		if (GameConfig.music != null) {
			GameConfig.music.stop();
			GameConfig.music.close();
			GameConfig.music = null;
		}

		releaseImages();
	}
}

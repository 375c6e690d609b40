package ui;

import javax.microedition.lcdui.Graphics;

import abcd.GameCanvas;

/**
 * Base of every screen. abcd.GameCanvas calls initScene once a tick until it returns true, then
 * tick, render and the input methods, and release when it switches away.
 */
public abstract class Screen {
	public GameCanvas canvas;
	public int loadStep = 0;

	public abstract boolean initScene();

	public abstract void render(Graphics g);

	public abstract void tick();

	public abstract void onKeyPressed(int keyCode);

	public abstract void onKeyReleased(int keyCode);

	public abstract void onPointerPressed(int x, int y);

	public abstract void release();
}

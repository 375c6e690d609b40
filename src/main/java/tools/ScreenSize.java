package tools;

/**
 * Size of the full-screen canvas. Every layout reads these fields, some of them in field
 * initialisers, so init must run before the first screen object is built.
 */
public final class ScreenSize {
	public static int width;
	public static int height;
	public static int centerX;
	public static int centerY;

	// Called once by the canvas with its full-screen size.
	public static final void init(int w, int h) {
		width = w;
		height = h;
		centerX = w >> 1;
		centerY = h >> 1;
	}
}

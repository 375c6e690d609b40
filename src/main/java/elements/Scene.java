package elements;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import tools.Util;
import ui.game.GameScreen2;

/**
 * The stage data of /script/scene<stage>.bin: entry points, actors, their talks and the actions of
 * the trigger tiles. ui.game.EventScript runs the talks and actions; the layout is in the comment
 * on load.
 */
public final class Scene {
	/** One talk variant: shown when its test holds, then its commands run (see EventScript). */
	public static final class Talk {
		/** 0 always, 1 mission entry testKey equals testValue, 2 flag testKey equals testValue,
		 * 3 the actor keyed testKey has just fallen (dead while its flag is not yet 5). */
		public int test;
		public int testKey;
		public int testValue;
		public String[] lines;
		public int[] commands;
	}

	/** entryPoints[entry] holds column, row and facing (0 up, 1 down, 2 left, 3 right). */
	public int[][] entryPoints = null;
	/** Actor key "51", "52", ... in file order -> Actor. */
	public Hashtable actors = new Hashtable();
	/** Talk key -> Talk[] variants in file order; actors talk under their own key. */
	public Hashtable talks = new Hashtable();
	/** Trigger code -> int[] commands; code "0" runs when the stage is entered. */
	public Hashtable triggers = new Hashtable();
	// Actor -> its key, for the talk lookup of a touched actor.
	private Hashtable keys = new Hashtable();
	// Image path -> Image, so actors with the same sheet share it.
	private Hashtable images = new Hashtable();

	/**
	 * Layout (big-endian DataInputStream):
	 * <pre>
	 * byte E; E x (byte col, byte row, byte facing)           entry points, entry 0 first
	 * byte A; A x actor, keyed "51" + i in file order:
	 *   short kind; UTF image path; short frameWidth, frameHeight
	 *   short x, y          world px; y is the top of the actor's base tile, the frame's bottom is at y + 24
	 *   byte facing; byte frame (first frame shown); short flag (index into Flags.values, 0 = none)
	 *   short bx, by, bw, bh  collision box from (x, y); by counts the map's border row, so a box
	 *                         in the base tile has by 24 to 47
	 *   byte bits           1 visible, 2 locked, 4 topmost, 8 raised
	 * byte T; T x talk: short key; byte V; V x variant:
	 *   byte test; short testKey, testValue; byte L; L x UTF line; byte C; C x short command word
	 * byte R; R x trigger: short code; byte C; C x short command word
	 * </pre>
	 * Each talk line starts a new page of the dialog box. Command words are listed at
	 * EventScript.GOTO. Fighters (kind 100 and up) get new UnitTemplate(kind) as stats.
	 */
	public final void load(String path) throws IOException {
		DataInputStream in = new DataInputStream(ui.game.GameCanvas.openResource(getClass(), path));
		try {
			entryPoints = new int[in.readUnsignedByte()][3];
			for (int i = 0; i < entryPoints.length; i++) {
				entryPoints[i][0] = in.readUnsignedByte();
				entryPoints[i][1] = in.readUnsignedByte();
				entryPoints[i][2] = in.readUnsignedByte();
			}
			int count = in.readUnsignedByte();
			for (int i = 0; i < count; i++) {
				int kind = in.readShort();
				String imagePath = in.readUTF();
				Image image = (Image) images.get(imagePath);
				// A sheet that failed to load stays unlisted (Hashtable takes no null).
				if (image == null && (image = Util.loadImage(imagePath)) != null) {
					images.put(imagePath, image);
				}
				Actor actor = new Actor(image, in.readShort(), in.readShort());
				actor.kind = kind;
				actor.setPosition(in.readShort(), in.readShort());
				actor.facing = in.readUnsignedByte();
				actor.setSequence(null);
				actor.setFrame(in.readUnsignedByte());
				actor.flagKey = Integer.toString(in.readShort());
				actor.setCollisionBox(in.readShort(), in.readShort(), in.readShort(), in.readShort());
				int bits = in.readUnsignedByte();
				actor.visible = (bits & 1) != 0;
				actor.locked = (bits & 2) != 0;
				actor.topmost = (bits & 4) != 0;
				actor.raised = (bits & 8) != 0;
				actor.status = -1;
				if (kind >= 100) {
					actor.stats = new UnitTemplate(kind);
				}
				String key = Integer.toString(51 + i);
				actors.put(key, actor);
				keys.put(actor, key);
			}
			count = in.readUnsignedByte();
			for (int i = 0; i < count; i++) {
				String key = Integer.toString(in.readShort());
				Talk[] variants = new Talk[in.readUnsignedByte()];
				for (int v = 0; v < variants.length; v++) {
					Talk talk = new Talk();
					talk.test = in.readUnsignedByte();
					talk.testKey = in.readShort();
					talk.testValue = in.readShort();
					talk.lines = new String[in.readUnsignedByte()];
					for (int l = 0; l < talk.lines.length; l++) {
						talk.lines[l] = in.readUTF();
					}
					talk.commands = readCommands(in);
					variants[v] = talk;
				}
				talks.put(key, variants);
			}
			count = in.readUnsignedByte();
			for (int i = 0; i < count; i++) {
				String code = Integer.toString(in.readShort());
				triggers.put(code, readCommands(in));
			}
		} finally {
			in.close();
		}
	}

	private static int[] readCommands(DataInputStream in) throws IOException {
		int[] words = new int[in.readUnsignedByte()];
		for (int i = 0; i < words.length; i++) {
			words[i] = in.readShort();
		}
		return words;
	}

	/** The key the actor was loaded under, or null for an actor not of this scene (a shot). */
	public final String keyOf(Actor actor) {
		return actor == null ? null : (String) keys.get(actor);
	}

	/** The first variant of talk key whose test holds, or null. */
	public final Talk talkFor(String key) {
		Talk[] variants = key == null ? null : (Talk[]) talks.get(key);
		if (variants == null) {
			return null;
		}
		for (int i = 0; i < variants.length; i++) {
			Talk talk = variants[i];
			switch (talk.test) {
				case 0:
					return talk;
				case 1:
					if (((SaveEntry) GameScreen2.mission.entries.get(Integer.toString(talk.testKey))).value == talk.testValue) {
						return talk;
					}
					break;
				case 2:
					if (Util.flagOf(talk.testKey) == talk.testValue) {
						return talk;
					}
					break;
				case 3:
					Actor actor = (Actor) actors.get(Integer.toString(talk.testKey));
					if (actor != null && actor.dead && Util.flagOf(Integer.parseInt(actor.flagKey)) != 5) {
						return talk;
					}
					break;
			}
		}
		return null;
	}

	public final void release() {
		for (Enumeration e = actors.elements(); e.hasMoreElements();) {
			((Actor) e.nextElement()).release();
		}
		actors.clear();
		keys.clear();
		talks.clear();
		triggers.clear();
		images.clear();
	}
}

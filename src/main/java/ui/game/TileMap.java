/*
 * Loads a tile map from a resource and draws each tile as parts cut from one image. A shared table
 * of source rectangles is read once, from its own resource, when the first map is built. Each map
 * file lists tiles made of parts: a rectangle index, an x and y offset, and two byte values that
 * drawTile does not use. It also holds an index that maps each (sec, seg) pair to a tile. drawTile
 * clips to each part's rectangle size and shifts the image so that the rectangle lands at the
 * part's offset.
 */
package ui.game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
    public static short[][] clipRects = null;
    public short[][][] tiles = null;
    public short[][] tileIndex = null;

    /**
     * clipRects is static, so every map shares the table that the first construction loads.
     */
    public TileMap(String name) {
        if (clipRects == null) {
            loadClipRects();
        }

        DataInputStream in =
                new DataInputStream(GameCanvas.openResource(TileMap.class,
                        "/game/" + name + ".x"));

        // Each count is a leading short. A read failure is printed and leaves the arrays only
        // partly filled.
        try {
            this.tiles = new short[in.readShort()][][];

            for (int i = 0; i < this.tiles.length; ++i) {
                this.tiles[i] = new short[in.readShort()][5];

                for (int part = 0; part < this.tiles[i].length; ++part) {
                    this.tiles[i][part][0] = in.readShort();
                    this.tiles[i][part][1] = in.readShort();
                    this.tiles[i][part][2] = in.readShort();
                    this.tiles[i][part][3] = in.readByte();
                    this.tiles[i][part][4] = in.readByte();
                }
            }

            this.tileIndex = new short[in.readShort()][];

            for (int sec = 0; sec < this.tileIndex.length; ++sec) {
                this.tileIndex[sec] = new short[in.readShort()];

                for (int seg = 0; seg < this.tileIndex[sec].length; ++seg) {
                    this.tileIndex[sec][seg] = in.readShort();
                }
            }

            in.close();
            Runtime.getRuntime().gc();
        } catch (Exception exc) {
            exc.printStackTrace();
        }

    }

    private static void loadClipRects() {
        DataInputStream in =
                new DataInputStream(TileMap.class.getResourceAsStream("/game/mofatou.x"));

        try {
            clipRects = new short[in.readShort()][4];

            for (int i = 0; i < clipRects.length; ++i) {
                clipRects[i][0] = in.readShort();
                clipRects[i][1] = in.readShort();
                clipRects[i][2] = in.readShort();
                clipRects[i][3] = in.readShort();
            }

            in.close();
            Runtime.getRuntime().gc();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Shifts everything 8 px right. For example, a part at offset (3,5) using rectangle
     * (20,40,16,16) clips a 16x16 area at (x+11, y+5) and draws the image at (x-9, y-35), so image
     * point (20,40) lands at the clip's corner. The clip is left set afterwards.
     */
    public final void drawTile(Graphics g, int x, int y, int sec, int seg,
            Image image) {
        x += 8;
        for (int part = 0; part < this.tiles[tileIndex[sec][seg]].length; part++) {
            g.setClip(x
                    + tiles[tileIndex[sec][seg]][part][1], y
                    + tiles[tileIndex[sec][seg]][part][2],
                    clipRects[tiles[tileIndex[sec][seg]][part][0]][2],
                    clipRects[tiles[tileIndex[sec][seg]][part][0]][3]);
            g.drawImage(image, x
                    + tiles[tileIndex[sec][seg]][part][1] - clipRects[tiles[tileIndex[sec][seg]][part][0]][0], y
                    + tiles[tileIndex[sec][seg]][part][2] - clipRects[tiles[tileIndex[sec][seg]][part][0]][1], 0);
        }
    }
}

/*
 * A number that floats up from a hit point. Its value is the damage plus a random amount, it is
 * drawn with digits taken from one shared image, and it rises 4, 7 and then 8 px over its first
 * three updates and stays there.
 */
package ui.game;

import elements.ChainNode;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Spark extends ChainNode {
    public int x;
    public int y;
    public int age = 0;
    public int value;
    public int offsetY = 0;
    public static Image image = tools.Util.loadImage("/game/shu.png");

    Spark(int x, int y, int damage) {
        this.x = x;
        this.y = y;
        // Values of 0 or less count as 1, so value is at least 11 above random(10,15)'s minimum.
        if (damage <= 0) {
            damage = 1;
        }

        this.value = tools.Util.random(10, 15) + damage;
    }

    public final void paintSpark(Graphics g) {
        // Each digit beyond the first shifts the drawing 3 px right. For example, 123 draws at
        // x+2.
        tools.Util.drawNumber(g, image, 10, 16, this.x - 4 + (tools.Util.digitCount(this.value) - 1) * 3, this.y - 4 - this.offsetY, this.value);
    }

    public final void update() {
        ++this.age;
        if (this.age == 1) {
            this.offsetY = 4;
        } else if (this.age == 2) {
            this.offsetY = 7;
        } else {
            if (this.age != 3) {
                return;
            }

            this.offsetY = 8;
        }

    }
}

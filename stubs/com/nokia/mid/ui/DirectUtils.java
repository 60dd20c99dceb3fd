// Stand-in for the Nokia UI API class com.nokia.mid.ui.DirectUtils (not the real library):
// returns a DirectGraphics that draws through MIDP 2.0 Graphics.drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

    private static final int FLIP_VERTICAL = 16384;

    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new Impl(g);
    }

    private static class Impl implements DirectGraphics {
        private final Graphics g;

        Impl(Graphics g) {
            this.g = g;
        }

        public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
            int transform = (manipulation & FLIP_VERTICAL) != 0
                    ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE;
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
        }
    }
}

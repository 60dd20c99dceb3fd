// Stand-in for the Nokia UI API interface com.nokia.mid.ui.DirectGraphics (not the real library):
// only the drawImage method the game uses; manipulation 0 = none, 16384 = FLIP_VERTICAL.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}

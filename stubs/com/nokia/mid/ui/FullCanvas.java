// Stand-in for the Nokia UI API class com.nokia.mid.ui.FullCanvas (not the real library):
// just a MIDP 2.0 Canvas that switches itself to full-screen mode.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        super();
        setFullScreenMode(true);
    }
}

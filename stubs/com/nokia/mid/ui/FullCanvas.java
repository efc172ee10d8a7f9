// Stands in for the Nokia UI API (com.nokia.mid.ui.FullCanvas), which no registry serves.
// Built on MIDP 2.0: a Canvas that fills the whole screen.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * addCommand is not blocked here; Nokia's FullCanvas throws on it.
 */
public abstract class FullCanvas extends Canvas {

    public static final int KEY_SOFTKEY1 = -6;
    public static final int KEY_SOFTKEY2 = -7;

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}

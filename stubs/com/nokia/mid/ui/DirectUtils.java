// Stands in for the Nokia UI API (com.nokia.mid.ui.DirectUtils), which no registry serves.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Only getDirectGraphics here; Nokia's DirectUtils also creates images.
 */
public class DirectUtils {

    private DirectUtils() {
    }

    /** Returns a DirectGraphics that draws through the given Graphics. */
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}

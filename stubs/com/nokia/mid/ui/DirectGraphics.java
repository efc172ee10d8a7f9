// Stands in for the Nokia UI API (com.nokia.mid.ui.DirectGraphics), which no registry serves.
// Built on MIDP 2.0: the flips and rotations are Graphics.drawRegion transforms.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A class with drawImage only, unlike Nokia's DirectGraphics, which is an interface with more
 * drawing methods.
 */
public class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /**
     * Draws the whole image at (x, y) after the manipulation: first a counter-clockwise
     * rotation by 0, 90, 180 or 270 degrees, then any flip, in the rotated frame.
     */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int transform;
        switch (manipulation & ~(FLIP_HORIZONTAL | FLIP_VERTICAL)) {
            case ROTATE_90:
                transform = Sprite.TRANS_ROT270; // Sprite turns clockwise
                break;
            case ROTATE_180:
                transform = Sprite.TRANS_ROT180;
                break;
            case ROTATE_270:
                transform = Sprite.TRANS_ROT90;
                break;
            default:
                transform = Sprite.TRANS_NONE;
                break;
        }
        // A Sprite transform is a set of bits: 2 mirrors x, 1 mirrors y, then 4 swaps the axes.
        // A flip of the result's x is a mirror of the source's x, or of its y once the axes swap.
        boolean swapped = (transform & 4) != 0;
        if ((manipulation & FLIP_HORIZONTAL) != 0) {
            transform ^= swapped ? 1 : 2;
        }
        if ((manipulation & FLIP_VERTICAL) != 0) {
            transform ^= swapped ? 2 : 1;
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }
}

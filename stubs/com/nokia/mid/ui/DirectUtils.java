// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no package registry serves.
// It holds only what the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    /**
     * Wraps a MIDP Graphics so that Nokia's pixel drawing calls go to it.
     */
    public static DirectGraphics getDirectGraphics(Graphics graphics) {
        return new DirectGraphics(graphics);
    }
}

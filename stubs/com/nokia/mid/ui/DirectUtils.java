/*
 * Stand-in for the phone maker's DirectUtils (no registry serves it): a small working
 * replacement written from its one caller, MenuController.drawRegion.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public final class DirectUtils {
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}

// Stand-in for the phone's Nokia UI API (not served by any registry): only what GameCanvas calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(Graphics graphics) {
        return new DirectGraphics(graphics);
    }

    /** A mutable image of the given size, filled with the given colour. */
    public static Image createImage(int width, int height, int argb) {
        Image image = Image.createImage(width, height);
        Graphics graphics = image.getGraphics();
        // setColor ignores the alpha byte here, so the image is opaque, unlike Nokia's ARGB fill.
        graphics.setColor(argb);
        graphics.fillRect(0, 0, width, height);
        return image;
    }
}

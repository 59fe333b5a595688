// Stand-in for the phone's Nokia UI API (not served by any registry): only what GameCanvas calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/** A Canvas that covers the whole screen, soft key areas included. */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}

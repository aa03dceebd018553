// Stand-in for the Nokia UI API's FullCanvas, which Nokia phones supply and no
// registry serves: a Canvas that fills the whole screen, built on MIDP 2.0.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Commands can be added here, unlike Nokia's FullCanvas, which throws.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}

// Stand-in for the Nokia UI API's FullCanvas, written for this project because no registry serves
// that API: a Canvas in full-screen mode, so the soft keys reach keyPressed (-6 left, -7 right).
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}

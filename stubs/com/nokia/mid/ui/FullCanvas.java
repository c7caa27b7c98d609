/*
 * Stand-in for the phone's own Nokia UI API class, which no package registry serves.
 * Only what this project calls: a Canvas that turns full-screen mode on when it is made.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}

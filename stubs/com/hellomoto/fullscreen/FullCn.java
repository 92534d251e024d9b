/*
 * Stand-in for the phone vendor's full-screen canvas (com.hellomoto.fullscreen.FullCn), which no
 * registry serves: a plain MIDP Canvas that switches itself to full-screen mode, and nothing else.
 */
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas {

    protected FullCn() {
        setFullScreenMode(true);
    }
}

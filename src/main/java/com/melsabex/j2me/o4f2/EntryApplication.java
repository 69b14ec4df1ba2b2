/*
 * Starts the program by showing a splash screen on the first start call. Before reporting itself
 * destroyed, it saves the app state.
 */
package com.melsabex.j2me.o4f2;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.ConfigStore;
import unnamed.SplashCanvas;

public class EntryApplication extends MIDlet {

    private Display display;

    public void startApp() {
        // The null check makes a resume after pauseApp keep the current screen instead of building
        // a new splash.
        if (display == null) {
            display = Display.getDisplay(this);
            SplashCanvas splash = new SplashCanvas(this, display);
            display.setCurrent(splash);
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        ConfigStore.saveConfig();
        notifyDestroyed();
    }
}

package com.melbera.camera.event;

/**
 * Asks the home screen to open (open true) or close its left drawer.
 */
public class DrawerEvent {
    public boolean open;

    public DrawerEvent(boolean open) {
        this.open = open;
    }
}

package com.melbera.camera.event;

/**
 * A store package changed state. type 2: the package was chosen to be applied (the screen that
 * applies it is brought back); 3: its download state changed; 1: it is now present.
 */
public class PackageStateEvent {
    public final int type;
    public final String packageName;

    public PackageStateEvent(int type, String packageName) {
        this.type = type;
        this.packageName = packageName;
    }
}

package com.melbera.camera.event;

/**
 * Sticker selection for the editor. type 2: open the sticker bar on the payload package (title
 * names a GIF group, position the item); type 3: select the payload item.
 */
public class PayloadEvent {
    public final int type;
    public final String payload;
    public String title;
    public int position;

    public PayloadEvent(int type, String payload) {
        this.type = type;
        this.payload = payload;
    }
}

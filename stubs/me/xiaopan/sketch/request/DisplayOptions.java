// Stand-in for the Sketch fork's DisplayOptions, under the name the code calls: SR(boolean) turns
// GIF playback on (the public Sketch name is setDecodeGifImage).
package me.xiaopan.sketch.request;

public class DisplayOptions {
    private boolean decodeGif;

    public DisplayOptions SR(boolean decodeGif) {
        this.decodeGif = decodeGif;
        return this;
    }

    public boolean isDecodeGif() {
        return decodeGif;
    }
}

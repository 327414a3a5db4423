package com.melbera.camera.image.emoji;

/**
 * Told on the main thread when the sticker groups have been (re)loaded.
 */
public interface EmojiLoadListener {
    void onLoaded();
}

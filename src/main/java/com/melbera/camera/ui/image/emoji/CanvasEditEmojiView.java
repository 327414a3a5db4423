package com.melbera.camera.ui.image.emoji;

/**
 * Holder of the sticker-edit listener: the host of a sticker layer is told when the user asks to
 * edit the selected sticker.
 */
public final class CanvasEditEmojiView {

    private CanvasEditEmojiView() {
    }

    public interface EmojiListener {
        /** The selected sticker was tapped again: open its settings. */
        void showStickerSettings();
    }
}

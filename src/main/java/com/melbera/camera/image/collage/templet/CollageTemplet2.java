package com.melbera.camera.image.collage.templet;

/**
 * The grid collage a cell (CollageItem.init/setup/getCollage) belongs to. The cells of this app
 * take their rect from their layout, so nothing builds one.
 */
public class CollageTemplet2 extends Templet {

    public CollageTemplet2(float[]... cells) {
        super(cells);
    }
}

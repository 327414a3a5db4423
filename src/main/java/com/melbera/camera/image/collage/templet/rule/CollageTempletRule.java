package com.melbera.camera.image.collage.templet.rule;

/**
 * The resize rule of a CollageTemplet2 that CollageItem.init/setup take. Nothing builds one: the
 * grid cells take their rect from their layout.
 */
public class CollageTempletRule {
}

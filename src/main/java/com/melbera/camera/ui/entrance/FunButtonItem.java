/*
 * Holds one function button's type, name resource and icon resource; FunButtonAdapter uses the
 * type as both its analytics key and its item id.
 */
package com.melbera.camera.ui.entrance;

public class FunButtonItem {
    int iconRes;
    int type;
    int nameRes;

    public FunButtonItem(int type, int nameRes, int imageRes) {
        this.type = type;
        this.nameRes = nameRes;
        this.iconRes = imageRes;
    }
}

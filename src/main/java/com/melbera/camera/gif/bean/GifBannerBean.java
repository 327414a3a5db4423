package com.melbera.camera.gif.bean;

import com.melbera.camera.ui.entrance.view.ListItem;

/**
 * A GIF banner entry of the feed lists. The ad flows count it among the content entries when
 * they place ads; no feed source of this app builds one.
 */
public abstract class GifBannerBean implements ListItem<GifBannerBean> {
}

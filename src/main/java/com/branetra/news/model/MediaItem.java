package com.branetra.news.model;

import android.os.Parcelable;

/**
 * An entry of an article's media list: a gallery (type 0) or a video (type 1). The position is
 * the place the item takes in that list.
 */
public abstract class MediaItem implements Parcelable {

    public static final int TYPE_GALLERY = 0;
    public static final int TYPE_VIDEO = 1;

    protected int position;

    public abstract String getImageUrl();

    public abstract String getTitle();

    public abstract boolean isTypeOf(int type);
}

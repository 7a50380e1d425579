package com.branetra.news.model;

import java.util.Comparator;

/**
 * Orders media items by their position, lowest first.
 */
public class MediaItemComparator implements Comparator<MediaItem> {

    @Override
    public int compare(MediaItem lhs, MediaItem rhs) {
        return Integer.compare(lhs.position, rhs.position);
    }
}

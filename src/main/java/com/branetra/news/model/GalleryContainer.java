package com.branetra.news.model;

/**
 * The document served as galleries/gallery_{id}.json: it wraps one gallery.
 */
public class GalleryContainer {

    Gallery gallery;

    public Gallery getGallery() {
        return gallery;
    }
}

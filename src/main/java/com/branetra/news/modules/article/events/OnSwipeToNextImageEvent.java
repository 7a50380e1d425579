package com.branetra.news.modules.article.events;

/**
 * Posted on each touch of the article pager: whether it fell inside the gallery's area.
 */
public class OnSwipeToNextImageEvent {

    private final boolean insideGallery;

    public OnSwipeToNextImageEvent(boolean insideGallery) {
        this.insideGallery = insideGallery;
    }
}

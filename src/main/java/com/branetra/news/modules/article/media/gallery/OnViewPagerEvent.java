package com.branetra.news.modules.article.media.gallery;

/**
 * Posted by the inline gallery pager while a finger is on it (true) and when it is lifted (false),
 * so the article pager leaves the gesture to the gallery.
 */
public class OnViewPagerEvent {

    private final boolean disablePagerEvent;

    public OnViewPagerEvent(boolean disablePagerEvent) {
        this.disablePagerEvent = disablePagerEvent;
    }

    public boolean disablePagerEvent() {
        return disablePagerEvent;
    }
}

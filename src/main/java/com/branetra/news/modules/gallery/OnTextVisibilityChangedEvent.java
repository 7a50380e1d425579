package com.branetra.news.modules.gallery;

/**
 * Tells every page of the full-screen gallery whether its texts are shown.
 */
public class OnTextVisibilityChangedEvent {

    private final boolean visible;

    public OnTextVisibilityChangedEvent(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }
}

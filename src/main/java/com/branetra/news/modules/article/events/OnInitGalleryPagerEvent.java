package com.branetra.news.modules.article.events;

/**
 * Posted by the article page at pager position id once its gallery is set up; the rectangle is
 * the gallery's area, in which swipes belong to the gallery's own pager.
 */
public class OnInitGalleryPagerEvent {

    private final int id;
    private int left;
    private int top;
    private int right;
    private int bottom;

    public OnInitGalleryPagerEvent(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public int getLeft() {
        return left;
    }

    public int getTop() {
        return top;
    }

    public int getRight() {
        return right;
    }

    public int getBottom() {
        return bottom;
    }
}

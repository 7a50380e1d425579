package com.branetra.news.utils.dialog;

/**
 * Asks the current screen to show its loading overlay; title and message are string resource ids,
 * 0 meaning the screen's defaults.
 */
public class OnShowLoadingIndicatorEvent {

    private final int title;
    private final int message;

    public OnShowLoadingIndicatorEvent() {
        this.title = 0;
        this.message = 0;
    }

    public int getTitle() {
        return title;
    }

    public int getMessage() {
        return message;
    }
}

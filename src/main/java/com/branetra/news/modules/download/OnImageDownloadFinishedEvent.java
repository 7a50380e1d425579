package com.branetra.news.modules.download;

/**
 * Posted by SettingsService when all images of one request are cached; type and tag are the ones
 * the request was started with.
 */
public class OnImageDownloadFinishedEvent {

    private final int type;
    private final String tag;

    public OnImageDownloadFinishedEvent(int type, String tag) {
        this.type = type;
        this.tag = tag;
    }
}

package com.branetra.news.modules.article.events;

/**
 * Asks the article screen to open the tracking settings dialog.
 */
public class OnToggleTrackingDialogEvent {
}

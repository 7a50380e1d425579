package com.branetra.news.utils.dialog;

/**
 * Asks the current screen to hide its loading overlay.
 */
public class OnHideLoadingIndicatorEvent {
}

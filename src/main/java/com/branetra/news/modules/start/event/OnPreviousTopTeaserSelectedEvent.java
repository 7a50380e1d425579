/*
 * Carries no data; an instance signals only by its type.
 */
package com.branetra.news.modules.start.event;

public class OnPreviousTopTeaserSelectedEvent {
}

/*
 * Wraps one Ressort of top teasers as an event object; the constructor stores it and the getter
 * returns it.
 */
package com.branetra.news.modules.start.event;

import com.branetra.news.model.Ressort;

public class OnNewTopTeasersAvailableEvent {

    Ressort topTeasers;

    public OnNewTopTeasersAvailableEvent(Ressort topTeasers) {

        this.topTeasers = topTeasers;
    }

    public Ressort getTopTeasers() {
        return topTeasers;
    }
}

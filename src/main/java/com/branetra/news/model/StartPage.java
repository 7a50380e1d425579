package com.branetra.news.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the flip start page: its tiles, and on the first page the top teasers and the
 * breaking news. It keeps its own copy of the tiles, since the caller reuses its list.
 */
public class StartPage {

    private final List<Ressort> ressorts;
    private final Ressort topTeasers;
    private final BreakingNews breakingNews;

    public StartPage(List<Ressort> ressorts) {
        this(ressorts, null, null);
    }

    public StartPage(List<Ressort> ressorts, Ressort topTeasers, BreakingNews breakingNews) {
        this.ressorts = new ArrayList<Ressort>(ressorts);
        this.topTeasers = topTeasers;
        this.breakingNews = breakingNews;
    }

    public List<Ressort> getRessorts() {
        return ressorts;
    }

    public Ressort getTopTeasers() {
        return topTeasers;
    }

    public boolean hasTopTeasers() {
        return topTeasers != null;
    }

    public BreakingNews getBreakingNews() {
        return breakingNews;
    }
}

package com.branetra.news.modules.article.events;

import com.branetra.news.model.Article;

/**
 * Asks the article page at the given pager position to load its article again.
 */
public class OnArticleRefreshEvent {

    private final Article article;
    private final int position;

    public OnArticleRefreshEvent(Article article, int position) {
        this.article = article;
        this.position = position;
    }

    public int getPosition() {
        return position;
    }
}

package com.branetra.news.modules.ressort;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * What a ressort screen has loaded: the paths of the ressort pages fetched so far (each once, in
 * the order loaded) and the position of the article shown.
 */
public class RessortState {

    private final List<String> mPathsOfLoadedRessorts = new ArrayList<>();
    private int mArticlePosition = 0;

    public synchronized void addPathOfLoadedRessort(String path) {
        if (!TextUtils.isEmpty(path) && !mPathsOfLoadedRessorts.contains(path)) {
            mPathsOfLoadedRessorts.add(path);
        }
    }

    public synchronized void addAllPathsOfLoadedRessort(List<String> paths) {
        if (paths != null) {
            for (String path : paths) {
                addPathOfLoadedRessort(path);
            }
        }
    }

    /**
     * A copy, in the order the pages were loaded.
     */
    public synchronized List<String> getPathsOfLoadedRessorts() {
        return new ArrayList<>(mPathsOfLoadedRessorts);
    }

    public synchronized boolean isThereLoadedContent() {
        return !mPathsOfLoadedRessorts.isEmpty();
    }

    public int getArticlePosition() {
        return mArticlePosition;
    }

    public void setArticlePosition(int articlePosition) {
        mArticlePosition = articlePosition;
    }
}

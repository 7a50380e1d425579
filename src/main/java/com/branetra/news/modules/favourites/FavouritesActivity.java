/*
 * Supplies the base single-fragment activity with the favourites title string and a new
 * FavouritesOverviewFragment as the screen's only content.
 */
package com.branetra.news.modules.favourites;

import androidx.fragment.app.Fragment;

import com.branetra.basic.SingleFragmentActionBarActivity;
import com.branetra.news.R;

/**
 * Hosts the favourites list (drawer item "Favoriten").
 */
public class FavouritesActivity extends SingleFragmentActionBarActivity {

    public FavouritesActivity() {
        super(R.string.favourites);
    }

    @Override
    public Fragment createFragment() {
        return FavouritesOverviewFragment.newInstance();
    }
}

package com.branetra.news.modules.favourites;

import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.branetra.basic.SingleFragmentActionBarActivity;
import com.branetra.news.R;

/**
 * Hosts the favourites list (drawer item "Favoriten").
 */
public class FavouritesActivity extends SingleFragmentActionBarActivity {

    @Override
    public Fragment createFragment() {
        return FavouritesOverviewFragment.newInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.favourites);
        actionBar.setDisplayHomeAsUpEnabled(true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // ActionBar Back Icon is clicked
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

/*
 * Hosts a single MyTopicsFragment under an action bar with an up arrow, and routes both the up
 * arrow and the system back key into that fragment's onBackPressed(true), so the fragment decides
 * whether to hide the keyboard, warn about a running save, or finish.
 */
package com.branetra.news.modules.categories.topics;

import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.branetra.basic.SingleFragmentActionBarActivity;

public class MyTopicsActivity extends SingleFragmentActionBarActivity {

    public static final String EXTRA_ADD_TOPIC = "EXTRA_ADD_TOPIC";

    private Fragment mFragment;

    @Override
    public Fragment createFragment() {
        mFragment = MyTopicsFragment.newInstance();
        return mFragment;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Meine Themen");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            ((MyTopicsFragment) mFragment).onBackPressed(true);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Does not call super, so the activity only closes when the fragment calls finish.
     */
    @Override
    public void onBackPressed() {
        ((MyTopicsFragment) mFragment).onBackPressed(true);
    }

}

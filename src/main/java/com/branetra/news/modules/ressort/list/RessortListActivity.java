/*
 * Hosts a single RessortListFragment and manages its action bar title. On first creation the title
 * is read from the launch intent, and after recreation from saved state. The static openRessort
 * and openLocalRessort builders create the launch intent. They carry either a cloud path or a
 * local JSON path under the fragment's argument keys, which the fragment reads from this
 * activity's intent.
 */
package com.branetra.news.modules.ressort.list;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.branetra.basic.SingleFragmentActionBarActivity;

public class RessortListActivity extends SingleFragmentActionBarActivity {

    private String mTitle;

    @Override
    public Fragment createFragment() {
        // The fragment always starts at position 0.
        return RessortListFragment.newInstance(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only a fresh start reads the intent; after recreation the saved title is used, and it
        // stays null if none was ever given.
        if (savedInstanceState == null) {
            Intent intent = getIntent();

            if (intent.hasExtra(RessortListFragment.ARG_ACTIONBAR_TITLE)) {
                mTitle = intent.getStringExtra(RessortListFragment.ARG_ACTIONBAR_TITLE);
            }
        } else {
            mTitle = savedInstanceState.getString(RessortListFragment.ARG_ACTIONBAR_TITLE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(RessortListFragment.ARG_ACTIONBAR_TITLE, mTitle);

        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ActionBar actionBar = getSupportActionBar();
        // The title is applied here, so it is set again whenever the options menu is created.
        actionBar.setTitle(mTitle);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // ActionBar Back Icon is clicked
            case android.R.id.home:
                // With a single case no break is needed; the superclass handler still runs after
                // finish().
                finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /*******************************************************************************
     * STATIC
     */

    public static IntentBuilder openRessort(String cloudPath) {
        return new IntentBuilder(cloudPath);
    }

    public static IntentBuilder openLocalRessort(String pathToJSON) {
        return new IntentBuilder(pathToJSON, true);
    }

    public static class IntentBuilder {

        private boolean isLocalPath;
        private String title;
        private String path;

        private IntentBuilder(String path) {
            this.path = path;
        }

        private IntentBuilder(String path, boolean isLocal) {
            this.path = path;
            this.isLocalPath = isLocal;
        }

        public IntentBuilder withActionBarTitle(String title) {
            this.title = title;
            return this;
        }

        public void now(Context context) {
            Intent detailIntent = new Intent(context, RessortListActivity.class);
            // NEW_TASK lets the activity be started from a context that is not an activity, such
            // as the application.
            detailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Exactly one path key is written, which tells the fragment whether to read a local
            // file or fetch from the cloud.
            if (isLocalPath) {
                detailIntent.putExtra(RessortListFragment.ARG_LOCAL_PATH, path);
            } else {
                detailIntent.putExtra(RessortListFragment.ARG_PATH, path);
            }
            // An empty or null title is not written, so mTitle stays null in the activity.
            if (!TextUtils.isEmpty(title)) {
                detailIntent.putExtra(RessortListFragment.ARG_ACTIONBAR_TITLE, title);
            }
            context.startActivity(detailIntent);
        }
    }
}

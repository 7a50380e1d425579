/*
 * Hosts the ressort flip fragment under an action bar titled from the intent. The static
 * openRessort methods return an IntentBuilder that sends either the ressort itself or only its
 * path, which the fragment then fetches. The builder's now() starts the activity and resets the
 * application-wide flip state. Leaving through the home button or back also clears the
 * read-article id and the flip and article-pager states held by the application.
 */
package com.branetra.news.modules.ressort.flip;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.branetra.basic.SingleFragmentActionBarActivity;
import com.branetra.news.CustomApplication;
import com.branetra.news.model.Ressort;
import com.branetra.news.utils.log.Log;

public class RessortFlipActivity extends SingleFragmentActionBarActivity {

    /**
     * Intent and saved-state keys shared with BaseRessortFragment.
     */
    public static final String ARG_ACTIONBAR_TITLE = "ARG_ACTIONBAR_TITLE";

    public static final String ARG_RESSORT = "ARG_RESSORT";

    public static final String ARG_RESSORT_PATH = "ARG_RESSORT_PATH";

    private String mTitle;

    public static IntentBuilder openRessort(String ressortPath) {
        return new IntentBuilder(ressortPath);
    }

    public static IntentBuilder openRessort(Ressort ressort) {
        // Topics are always passed whole. Other ressorts without articles are passed by path so
        // that the fragment fetches them.
        if (ressort.isTopic()) {
            return new IntentBuilder(ressort);
        } else if (ressort.getArticles().isEmpty()) {
            return new IntentBuilder(ressort.getRessortPath());
        } else {
            return new IntentBuilder(ressort);
        }
    }

    @Override
    public Fragment createFragment() {
        return RessortFlipFragment.newInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The title comes only from the intent; it is null when the builder was given no title.
        mTitle = intent.getStringExtra(RessortFlipActivity.ARG_ACTIONBAR_TITLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);
        ab.setTitle(mTitle);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // Shared state is reset before finish(), so the next ressort opened starts clean.
            reset();
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void reset() {
        CustomApplication application = (CustomApplication) getApplication();
        application.mTmpReadArticleNodeId = null;
        CustomApplication.getInstance().initStateInRessortFlipFragment();
        CustomApplication.getInstance().resetStateInArticlePagerFragment();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        reset();
    }

    public static class IntentBuilder {

        private static final String TAG = "IntentBuilder";

        private String path;

        private String title;

        private Ressort ressort;

        private IntentBuilder(String ressortPath) {
            path = ressortPath;
        }

        private IntentBuilder(Ressort ressort) {
            this.ressort = ressort;
        }

        public IntentBuilder withActionBarTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * A non-empty path takes precedence over a ressort. If both are missing, an error is
         * logged and nothing starts; this includes a ressort opened by an empty path.
         */
        public void now(Context context) {
            Intent i = new Intent(context, RessortFlipActivity.class);
            // Lets the caller pass a non-Activity context such as the application.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (!TextUtils.isEmpty(path)) {
                i.putExtra(RessortFlipActivity.ARG_RESSORT_PATH, path);
            } else {
                if (ressort != null) {
                    i.putExtra(RessortFlipActivity.ARG_RESSORT, ressort);
                } else {
                    Log.e(TAG, "Both ressortPath and ressort cannot be null!");
                    return;
                }
            }
            if (!TextUtils.isEmpty(title)) {
                i.putExtra(RessortFlipActivity.ARG_ACTIONBAR_TITLE, title);
            }
            context.startActivity(i);

            // Called from the main thread, startActivity returns before the new activity is
            // created, so this reset still comes before the fragment's onCreate records its path.
            CustomApplication.getInstance().initStateInRessortFlipFragment();
        }
    }
}

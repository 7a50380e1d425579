/*
 * Hosts the article pager fragment in an action-bar activity and offers a fluent builder that
 * other screens use to open it. The builder collects the article or ressort source, start
 * position, node id, title and flags. now() turns these into intent extras, seeds the
 * application's article-pager state with the ressort paths already loaded in the ressort-flip
 * state, and starts the activity. The activity itself reads only the title extra; createFragment
 * supplies the fragment that is shown.
 */
package com.branetra.news.modules.article;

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
import com.branetra.news.R;
import com.branetra.news.model.Ressort;
import com.branetra.news.modules.tracking.TrackingUtils;
import com.branetra.news.utils.debug.ViewServer;
import com.branetra.news.utils.log.Log;

public class ArticlePagerActivity extends SingleFragmentActionBarActivity {

	public ArticlePagerActivity() {

	}

	/**
	 * Entry point for callers: chain the builder's setters, then call now(context).
	 */
	public static IntentBuilder openArticle() {
		return new IntentBuilder();
	}

	public static class IntentBuilder {
		private static final String TAG = "IntentBuilder";

		private String ressortPath;
		private String articlePath;
		private String articleNodeId;
		private int index;
		private boolean forceUpdate;
        private String title; // optional action-bar info
		public Ressort ressort;
		private boolean succeedRecommendation;

        /**
         * Private, so builders can only be made through openArticle.
         */
        private IntentBuilder() {

		}

		public IntentBuilder fromRessort(String ressortPath) {
			this.ressortPath = ressortPath;
			return this;
		}

		public IntentBuilder fromRessort(Ressort ressort) {
			this.ressort = ressort;
			return this;
		}
		public IntentBuilder withNodeId(String articleNodeId) {
			this.articleNodeId = articleNodeId;
			return this;
		}

		public IntentBuilder withPath(String articlePath) {
			this.articlePath = articlePath;
			return this;
		}

		public IntentBuilder atPosition(int index) {
			this.index = index;
			return this;
		}

		public IntentBuilder asForceUpdate() {
			forceUpdate = true;
			return this;
		}

		public IntentBuilder asForceUpdate(boolean forceUpdate) {
			this.forceUpdate = forceUpdate;
			return this;
		}

        public IntentBuilder withActionBarTitle(String title) {
            this.title = title;
            return this;
        }

        public IntentBuilder succeedRecommendation() {
			this.succeedRecommendation = true;
			return this;
		}

		public IntentBuilder succeedRecommendation(boolean succeedRecommendation) {
			this.succeedRecommendation = succeedRecommendation;
			return this;
		}

		/**
		 * Build the intent and start the activity using the passed context.
		 *
		 * @param context Current context
		 */
		public void now(Context context) {
			Intent intent = new Intent(context, ArticlePagerActivity.class);
			// Starting an activity from a context that is not an Activity requires
			// FLAG_ACTIVITY_NEW_TASK.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("EXTRA_POSITION", index);
            intent.putExtra("EXTRA_FORCE_DOWNLOAD", forceUpdate);

			// Source precedence: an article path wins, then a Ressort object, then a ressort path.
			// Only one of them becomes an extra.
			if (!TextUtils.isEmpty(articlePath)) {
				intent.putExtra("EXTRA_ARTICLE_URL", articlePath);
			} else {
				if (ressort != null) {
					intent.putExtra("EXTRA_RESSORT", ressort);
				} else if (!TextUtils.isEmpty(ressortPath)) {
					intent.putExtra("EXTRA_RESSORT_PATH", ressortPath);
				} else {
					Log.e(TAG, "Both ressortPath and ressort cannot be null!");
					// Returns without starting anything and without touching the application state
					// below.
					return;
				}
			}

			// The node id is passed only when some ressort source was given; otherwise the
			// position extra is written.
			if (!TextUtils.isEmpty(articleNodeId)
					&& (ressort != null || !TextUtils.isEmpty(ressortPath))) {
				intent.putExtra("EXTRA_ARTICLE_NODE_ID", articleNodeId);
			} else {
				intent.putExtra("EXTRA_POSITION", index);
			}

            if (!TextUtils.isEmpty(title)) {
                // A non-empty ressort title overrides the given title, but only when a title was
                // given at all. Example: title "News" with a ressort titled "Sport" gives "Sport".
                if (ressort != null && !TextUtils.isEmpty(ressort.getPlainRessortTitle())) {
                    intent.putExtra("EXTRA_ACTIONBAR_TITLE", ressort.getPlainRessortTitle());
                } else {
                    intent.putExtra("EXTRA_ACTIONBAR_TITLE", title);
                }

            }

            if (succeedRecommendation) {
				TrackingUtils.getTracker(context).trackView(R.string.tracking_view_plista);
			}

			CustomApplication app = CustomApplication.getInstance();
			// The article-pager state is initialised before the loaded ressort paths are copied
			// into it, and both happen before the activity starts.
			app.initStateInArticlePagerFragment();
			app.getStateInArticlePagerFragment().addAllPathsOfLoadedRessort(
					app.getStateInRessortFlipFragment()
							.getPathsOfLoadedRessorts());
			context.startActivity(intent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered here and removed in onDestroy, so the window is only tracked while the
		// activity exists.
		ViewServer.get(this).addWindow(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		ActionBar actionbar = getSupportActionBar();
		actionbar.setDisplayHomeAsUpEnabled(true);
		actionbar.setHomeButtonEnabled(true);

        Intent activityIntent = getIntent();

        // Falls back to the app name when the builder set no title.
        if (activityIntent.hasExtra("EXTRA_ACTIONBAR_TITLE")) {
            actionbar.setTitle(activityIntent.getStringExtra("EXTRA_ACTIONBAR_TITLE"));
        } else {
            actionbar.setTitle(getString(R.string.app_name));
        }

        return super.onCreateOptionsMenu(menu);

	}

    @Override
    protected void onDestroy() {
        ViewServer.get(this).removeWindow(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) { // Handle item selection

            case android.R.id.home: {
                // After finishing, control still reaches super.onOptionsItemSelected below.
                finish();
            }

        }

        return super.onOptionsItemSelected(item);
    }

	@Override
	public Fragment createFragment() {
		// A new pager fragment is created on each call.
		return ArticlePagerFragment.newFragment();
	}

}

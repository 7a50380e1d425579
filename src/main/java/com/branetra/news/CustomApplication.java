/*
 * Application subclass that holds process-wide shared state. The constructor stores a static
 * INSTANCE so code without a Context can reach it, and its public fields, mostly atomics, carry
 * flags, counters and timestamps that other classes share, such as the offline-notice timestamp
 * DialogSimpleActivity reads. onCreate caches several info node ids from string resources into
 * static fields and builds the job queue. Two RessortState objects, one for the flip fragment and
 * one for the article pager, are created lazily, can be reset, and are synced by copying the
 * pager's loaded paths and position into a fresh flip state.
 */
package com.branetra.news;

import androidx.multidex.MultiDexApplication;

import com.branetra.news.model.Ressort;
import com.branetra.news.modules.ressort.RessortState;
import com.branetra.news.utils.log.CustomJobLogger;
import com.branetra.news.utils.log.Log;
import com.path.android.jobqueue.JobManager;
import com.path.android.jobqueue.config.Configuration;
import com.path.android.jobqueue.log.CustomLogger;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.DateTime;

public class CustomApplication extends MultiDexApplication {


	private static final String TAG = "CustomApplication";

	public static AtomicInteger loadArticleWithPosition = new AtomicInteger(-1);

	public static String NODE_ID_INFO_ABOUT = null;
	public static String NODE_ID_INFO_AGB = null;
	public static String NODE_ID_INFO_DATA_PRIVACY = null;
	public static String NODE_ID_INFO_IMPRESS = null;
	public static String NODE_ID_INFO_HELP = null;

	public AtomicBoolean mConfigurationChanged = new AtomicBoolean(true);

	/**
	 * Instance needed by other classes.
	 */
	private static CustomApplication INSTANCE;
   private JobManager mJobManager;

	public JobManager getJobManager() {
		return mJobManager;
	}

	public CustomApplication() {
		super();
		// Assigned in the constructor so getInstance works as soon as the framework creates the
		// application, before onCreate runs; before that it returns null.
		INSTANCE = this;
	}

   public static CustomApplication getInstance() {
      return INSTANCE;
   }

   /**
	 * Holds progress state
	 */
   public AtomicBoolean currentlyLoading = new AtomicBoolean(false);
   public long currentIndex = 1;

   public AtomicInteger waitingTrackings = new AtomicInteger(0);

   public long appStarts = 1;
   public long timestampFirstVisitEver = 0L;

	public String screenMetrics = "";


	public AtomicBoolean startTemplateLoadingComplete = new AtomicBoolean(false);

	public AtomicBoolean fetchingInProgress = new AtomicBoolean(false);

	public AtomicBoolean justCheckedIn = new AtomicBoolean(false);

	public AtomicBoolean isVideoViewOpenNow = new AtomicBoolean(false);

	public String currentPhotoPath = null;

	public AtomicBoolean deletionInProgress = new AtomicBoolean(false);

	/**
	 * Initialised at startup, so openOfflineDialog stays silent for the first two minutes of the
	 * process.
	 */
	public DateTime mLastOfflineDialogShown = DateTime.now();

	public long mStartPageLastUpdated = -1L;

	public String mTmpReadArticleNodeId;

	private RessortState mStateInArticlePagerFragment;

	private RessortState mStateInRessortFlipFragment;
	private Ressort mRessort;

	@Override
   public void onCreate() {
      super.onCreate();

		// Static so they can be read without an application reference; they stay null until
		// onCreate has run.
		NODE_ID_INFO_ABOUT = getString(R.string.infoAbout);
		NODE_ID_INFO_AGB = getString(R.string.infoAGB);
		NODE_ID_INFO_DATA_PRIVACY = getString(R.string.infoDataPrivacy);
		NODE_ID_INFO_IMPRESS = getString(R.string.infoImpressum);
		NODE_ID_INFO_HELP = getString(R.string.infoHelp);

		configureJobManager();
   }

	/**
	 * The pool keeps between 1 and 3 consumers, adding one for roughly every 3 pending jobs, and
	 * extra consumers are kept for 120 seconds while idle before they are dropped.
	 */
	private void configureJobManager() {
		Configuration configuration = new Configuration.Builder(this)
			.customLogger(new CustomLogger() {
				private static final String TAG = "JOBS";
				@Override
				public boolean isDebugEnabled() {
					return true;
				}

				@Override
				public void d(String text, Object... args) {
					Log.d(TAG, String.format(text, args));
				}

				@Override
				public void e(Throwable t, String text, Object... args) {
					Log.e(TAG, String.format(text, args), t);
				}

				@Override
				public void e(String text, Object... args) {
					Log.e(TAG, String.format(text, args));
				}
			})
			.minConsumerCount(1)//always keep at least one consumer alive
			.maxConsumerCount(3)//up to 3 consumers at a time
			.loadFactor(3)//3 jobs per consumer
			.consumerKeepAlive(120)//wait 2 minutes
			.customLogger(CustomJobLogger.getInstance(this))
			.build();

		mJobManager = new JobManager(this, configuration);
	}

	public void initStateInRessortFlipFragment() {
		mStateInRessortFlipFragment = new RessortState();
	}

	public void initStateInArticlePagerFragment() {
		mStateInArticlePagerFragment = new RessortState();
	}

	/**
	 * After a reset, the next getStateInArticlePagerFragment call creates an empty state, and
	 * syncWithArticleState does nothing until then.
	 */
	public void resetStateInArticlePagerFragment() {
		mStateInArticlePagerFragment = null;
	}
	/**
	 * Both getters create the state on first access, so callers never receive null.
	 */
	public RessortState getStateInRessortFlipFragment() {
		if (mStateInRessortFlipFragment == null) {
			initStateInRessortFlipFragment();
		}
		return mStateInRessortFlipFragment;
	}

	public RessortState getStateInArticlePagerFragment() {
		if (mStateInArticlePagerFragment == null) {
			initStateInArticlePagerFragment();
		}
		return mStateInArticlePagerFragment;
	}

	/**
	 * Replaces the flip state with a fresh one and copies the pager's loaded ressort paths and
	 * article position into it, so the old flip state is discarded rather than merged. Does
	 * nothing if the pager state was never created or has been reset.
	 */
	public void syncWithArticleState() {
  		if (mStateInArticlePagerFragment != null) {
			initStateInRessortFlipFragment();
			mStateInRessortFlipFragment.addAllPathsOfLoadedRessort(getStateInArticlePagerFragment().getPathsOfLoadedRessorts());
			mStateInRessortFlipFragment.setArticlePosition(getStateInArticlePagerFragment().getArticlePosition());
	 	}
	}

	public void setRessort(Ressort ressort) {
		mRessort = ressort;
	}

	public Ressort getRessort() {
		return mRessort;
	}
}

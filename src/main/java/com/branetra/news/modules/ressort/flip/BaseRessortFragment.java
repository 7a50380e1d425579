/*
 * Shows one ressort (a section of articles) that is either passed in whole through the intent or
 * fetched by path, and keeps it current through background RessortFetcherJobs. Finished jobs come
 * back as OnRessortFetchedEvents on the main thread while the fragment is resumed. Each page is
 * stored in a slot by its position, and a shared countdown counter decides when every requested
 * page has arrived. At that point the pages are appended in slot order to the ressort, and
 * onRessortUpdated lets the subclass redraw. The paths of loaded pages are kept in
 * application-wide state so that refresh() can fetch them all again.
 */
package com.branetra.news.modules.ressort.flip;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.branetra.basic.DialogActionBarActivity;
import com.branetra.news.CustomApplication;
import com.branetra.news.R;
import com.branetra.news.model.Ressort;
import com.branetra.news.modules.tracking.TrackingUtils;
import com.branetra.news.utils.CommonUriUtils;
import com.branetra.news.utils.cache.Priority;
import com.branetra.news.utils.cache.RessortFetcherJob;
import com.branetra.news.utils.network.NetworkUtils;
import com.path.android.jobqueue.JobManager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class BaseRessortFragment extends Fragment {

    private static final String TAG = "BaseRessortFragment";

    public static final int REQUEST_CODE = 1000;

    private String mTitle;

    private String mRessortPath;

    /**
     * The ressort on screen. It is null until it arrives from the intent or saved state, or until
     * the first fetch succeeds. After that, fetched pages are appended to this same object rather
     * than replacing it.
     */
    private Ressort mRessort;

    /**
     * Pages received from the fetcher jobs, stored by their position until all have arrived.
     */
    private Ressort[] mReceivedRessorts;

    /**
     * Set to true by refresh() and reset when its pages are merged (onRessortUpdated) or a first
     * fetch fails; still set on resume, the refresh whose pages came while paused runs again.
     */
    protected AtomicBoolean mIsRefreshing;

    /**
     * Ensures one tracking call per start. trackRessort sets it, and onResume clears it so the
     * next onStart tracks again.
     */
    private AtomicBoolean mTracked = new AtomicBoolean(false);

    /**
     * Countdown of outstanding page fetches. The merge runs in the event handler that decrements
     * it to -1, i.e. the one that finds it at 0 before decrementing.
     */
    private AtomicInteger mMaxIndexOfRessortsToBeDownloaded = new AtomicInteger(0);

    private JobManager mJobManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The manager comes from the application object, so onDestroy's clear() acts on everything
        // queued there.
        mJobManager = CustomApplication.getInstance().getJobManager();

        mIsRefreshing = new AtomicBoolean(false);

        // The intent is read only on first creation. After recreation, the bundle written in
        // onSaveInstanceState supplies all three values.
        if (savedInstanceState == null) {
            Intent intent = getActivity().getIntent();

            if (intent.hasExtra(RessortFlipActivity.ARG_ACTIONBAR_TITLE)) {
                mTitle = intent.getStringExtra(RessortFlipActivity.ARG_ACTIONBAR_TITLE);
            }
            // A parcelled ressort wins over a path, so mRessortPath stays null whenever mRessort
            // was given.
            if (intent.hasExtra(RessortFlipActivity.ARG_RESSORT)) {
                mRessort = intent.getParcelableExtra(RessortFlipActivity.ARG_RESSORT);
            } else if (intent.hasExtra(RessortFlipActivity.ARG_RESSORT_PATH)) {
                mRessortPath = intent.getStringExtra(RessortFlipActivity.ARG_RESSORT_PATH);
            }
        } else {
            mTitle = savedInstanceState.getString(RessortFlipActivity.ARG_ACTIONBAR_TITLE);
            mRessort = savedInstanceState.getParcelable(RessortFlipActivity.ARG_RESSORT);
            mRessortPath = savedInstanceState.getString(RessortFlipActivity.ARG_RESSORT_PATH);
        }

        // Three outcomes. A known ressort is used directly; a path alone starts a fetch; with
        // neither, an error dialog opens and nothing else is loaded.
        if (mRessort != null) {
            // The ressort came from the intent or saved state rather than the backend, so record its path in the state.
            String ressortPath = TextUtils.isEmpty(mRessort.getRessortURL()) ? mRessort.getRessortPath() : mRessort.getRessortURL();
            CustomApplication.getInstance()
                    .getStateInRessortFlipFragment().addPathOfLoadedRessort(ressortPath);
        } else if (!TextUtils.isEmpty(mRessortPath)) {
            fetchRessort();
        } else {
            ((DialogActionBarActivity) getActivity()).openAlertDialog(R.string.title_info, R.string.downloadFailed,
                    R.string.message_ressort);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // A ressort that is still being fetched is not tracked here, because mRessort is null
        // until its event arrives.
        if (getRessort() != null) {
            trackRessort();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        EventBus.getDefault().register(this);
        // onStart runs before onResume, so clearing the flag here lets the next return to the
        // foreground track again.
        mTracked.set(false);
        // A refresh whose pages came back while paused never got them, so it runs again.
        if (mIsRefreshing.get()) {
            refresh(true);
        }
    }


    @Override
    public void onPause() {
        // Fetch events reach this fragment only between onResume and onPause.
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Whatever mRessort holds is written, including pages already merged into it.
        outState.putParcelable(RessortFlipActivity.ARG_RESSORT, mRessort);
        outState.putString(RessortFlipActivity.ARG_RESSORT_PATH, mRessortPath);
        outState.putString(RessortFlipActivity.ARG_ACTIONBAR_TITLE, mTitle);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        mJobManager.clear();
        super.onDestroy();
    }

    private void fetchRessort() {
        // The counter goes from 0 to 1. The resulting event brings it back to 0, so the merge
        // block is skipped and the first ressort is taken directly in the mRessort == null branch.
        mMaxIndexOfRessortsToBeDownloaded.incrementAndGet();
        mReceivedRessorts = new Ressort[1];
        mJobManager.addJobInBackground(
                new RessortFetcherJob(mRessortPath, Priority.MID, getActivity())
        );
    }

    protected void fetchRessort(String path) {
        // A fresh counter at 0 and one slot: the single result lands at position 0 and, being the
        // last outstanding one, triggers the merge.
        mMaxIndexOfRessortsToBeDownloaded = new AtomicInteger(0);
        mReceivedRessorts = new Ressort[1];
        mJobManager.addJobInBackground(new RessortFetcherJob(
                path, Priority.MID, mMaxIndexOfRessortsToBeDownloaded.get(), getActivity()
        ));
    }

    protected final void refresh(final boolean isPriorityHigh) {
        // Pages fetched during a refresh get positions 0..n-1 from this new counter, one per path
        // in the loaded-paths list.
        mMaxIndexOfRessortsToBeDownloaded = new AtomicInteger(0);
        List<String> pathsOfLoadedRessorts = CustomApplication.getInstance()
                .getStateInRessortFlipFragment().getPathsOfLoadedRessorts();

        // Requires mRessort to be non-null. Its articles are emptied so that the merged pages
        // rebuild the list instead of being appended to the old one.
        mRessort.setArticles(new ArrayList<>());
        mIsRefreshing.set(true);

        // One slot per loaded path. An empty path list gives a zero-length array, and the counter
        // ends at -1 without any event arriving.
        mReceivedRessorts = new Ressort[pathsOfLoadedRessorts.size()];

        // Load all ressort pages loaded through flipping (all pages, not only the latest fetched)
        // in parallel.
        for (String path : pathsOfLoadedRessorts) {
            // Example with 3 paths: indices 0, 1, 2 are handed out and the counter ends at 3. The
            // decrement below leaves 2, and the three events take it to 1, 0 and -1.
            int indexOfFetchingRessortPage = mMaxIndexOfRessortsToBeDownloaded.getAndIncrement();
            int priority = isPriorityHigh ? Priority.HIGH : Priority.MID;
            mJobManager.addJobInBackground(new RessortFetcherJob(
                    path, priority, indexOfFetchingRessortPage, getActivity()
            ));
        }


        // The counter reaches -1 with the last received page, which onEventMainThread checks for.
        mMaxIndexOfRessortsToBeDownloaded.decrementAndGet();
    }

    /**
     * Handles one finished fetch. It either adopts the first ressort, reports a failure, or stores
     * a page in its slot, then counts the result down and merges once all pages are in.
     */
    public void onEventMainThread(RessortFetcherJob.OnRessortFetchedEvent event) {
        final Ressort ressort = event.getRessort();
        // First load. The fetched ressort is adopted as it is, not stored in a slot.
        if (mRessort == null) {
            if (ressort != null) {
                mRessort = ressort;
                // Its path is kept for refresh(), the counter goes back to 0 and the subclass
                // shows the ressort.
                CustomApplication.getInstance().getStateInRessortFlipFragment()
                        .addPathOfLoadedRessort(ressort.getRessortPath());
                mMaxIndexOfRessortsToBeDownloaded.decrementAndGet();
                onRessortUpdated();
                return;
            } else {
                if (NetworkUtils.getInstance(getActivity()).isOnline()) {
                    ((DialogActionBarActivity) getActivity()).openAlertDialog(R.string.info,
                            R.string.downloadFailed, R.string.message_ressort, R.string.empty);
                } else {
                    ((DialogActionBarActivity) getActivity()).openAlertDialog(R.string.info,
                            R.string.downloadFailed, R.string.message_ressort, R.string.device_is_offline);
                }
                // Returns before the countdown, so a failed first load leaves the counter
                // unchanged.
                mIsRefreshing.set(false);
                return;
            }
        } else {
            // A late page of a refresh run again on resume, coming after the merge, finds no slots.
            if (mReceivedRessorts == null) {
                return;
            }
            if (ressort != null) {
                // Received pages here can have been fetched in refresh(), hence they are stored by their
                // position so the pages keep the same order as before refreshing.
                int indexOfRessort = event.getPosition();
                mReceivedRessorts[indexOfRessort] = ressort;
                CustomApplication.getInstance().getStateInRessortFlipFragment()
                        .addPathOfLoadedRessort(ressort.getRessortPath());
            } else {
                // A missing page only opens a dialog when nothing is shown yet. Its slot stays
                // null, which stops the merge below.
                if (mRessort.getArticles().isEmpty()) {
                    if (NetworkUtils.getInstance(getActivity()).isOnline()) {
                        ((DialogActionBarActivity) getActivity()).openAlertDialog(R.string.info, R.string.downloadFailed,
                                R.string.message_ressort, R.string.empty);
                    } else {
                        ((DialogActionBarActivity) getActivity()).openAlertDialog(R.string.info, R.string.downloadFailed,
                                R.string.message_ressort, R.string.device_is_offline);
                    }
                }
            }
        }

        // True only when the counter was 0 before decrementing, meaning this is the last
        // outstanding page. With a single fetchRessort(path): 0 becomes -1, and -1 + 1 == 0.
        if (mMaxIndexOfRessortsToBeDownloaded.decrementAndGet() + 1 == 0) {
            // Slots are appended in index order. A null slot (a page that could not be had) is
            // skipped, so the pages that came are shown.
            for (Ressort receivedRessort : mReceivedRessorts) {
                if (receivedRessort == null) {
                    continue;
                }
                mRessort.addArticles(receivedRessort.getArticles());
            }
            // The next-page URL is taken from the highest-index slot, i.e. the page for the last
            // path in the loaded list, when that page came.
            if (mReceivedRessorts[mReceivedRessorts.length - 1] != null) {
                mRessort.setNextResultURL(mReceivedRessorts[mReceivedRessorts.length - 1].getNextResultURL());
            }
            mReceivedRessorts = null;
            // Runs once every outstanding page has reported and the slot array was released.
            onRessortUpdated();
        }
    }

    protected void trackRessort() {
        // Does nothing without a ressort or when this start was already tracked.
        if (!mTracked.get() && mRessort != null) {
            // The ressort whose path equals the gastroJSONFile string is tracked under its own
            // view instead of by URL.
            if (TextUtils.equals(mRessort.getRessortPath(), getString(R.string.gastroJSONFile))) {
                TrackingUtils.getTracker(getActivity()).trackView(R.string.gastroHints);
            } else {
                TrackingUtils.getTracker(getActivity())
                        .trackView(R.string.tracking_view_ressort, getTrackingUrl());
            }
            mTracked.set(true);
        }
    }

    /**
     * Derives the Tracking URL from the ressort path.
     */
    private String getTrackingUrl() {
        if (mRessort.isTopic()) {
            return "Themen/" + mRessort.getSearchItem();
        }
        String ressortURL;
        // Path is preferred here over the URL, which is the reverse of the choice made in
        // onCreate.
        if (TextUtils.isEmpty(mRessort.getRessortPath())) {
            ressortURL = mRessort.getRessortURL();
        } else {
            ressortURL = mRessort.getRessortPath();
        }
        if (TextUtils.isEmpty(ressortURL)) {
            return "/";
        }
        // Each pattern is a regular expression applied in sequence, and the server URI is used as
        // a pattern too. For "ressort_politik|||inland_2.json" (no server prefix), the result is
        // "ressort_politik/inland_2.json", then "ressort_politik/inland.json", then
        // "politik/inland.json", and finally "politik/inland".
        return ressortURL
                .replaceAll("%7C%7C%7C", "/")
                .replaceAll("\\|\\|\\|", "/")
                .replaceAll(CommonUriUtils.getS3ServerURI(), "")
                .replaceAll("_1", "")
                .replaceAll("_2", "")
                .replaceAll("_3", "")
                .replaceAll("_4", "")
                .replaceAll("_5", "")
                .replaceAll("\\/ressort\\_", "")
                .replaceAll("ressort\\_", "")
                .replaceAll("\\.json", "");
    }

    protected final Ressort getRessort() {
        return mRessort;
    }

    protected String getTitle() {
        return mTitle;
    }

    /**
     * Ignores null. The first ressort is taken as it is; later ones only replace the article list
     * and next-page URL, keeping title and path.
     */
    protected void updateRessort(Ressort ressort) {
        if (ressort == null) {
            return;
        }
        if (mRessort == null) {
            mRessort = ressort;
        } else {
            // A new list is built, so the caller's list is not shared with mRessort.
            mRessort.setArticles(new ArrayList<>(ressort.getArticles()));
            mRessort.setNextResultURL(ressort.getNextResultURL());
        }
    }

    /**
     * Called after all pages of a fetch or refresh have been merged into the ressort.
     */
    protected abstract void onRessortUpdated();
}

/*
 * Shows a ressort's articles as pages in a FlipView and restores the last viewed page. The page
 * position is kept in the application's shared flip-fragment state. onFlippedToPage writes it as
 * page index times three, and onResume and onRessortUpdated divide it by three to get the page
 * back. Reaching the last page fetches the ressort's next result URL. When the ressort is updated,
 * onRessortUpdated rebuilds the RessortAdapter on the UI thread and flips back to the saved page.
 * A ressort without articles gets a no-results message instead of pages.
 */
package com.branetra.news.modules.ressort.flip;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.branetra.basic.DialogActionBarActivity;
import com.branetra.news.CustomApplication;
import com.branetra.news.R;
import com.branetra.news.modules.article.ArticlePagerActivity;
import com.branetra.news.utils.image.ImageLab;
import com.branetra.news.utils.log.Log;
import com.branetra.news.utils.network.NetworkUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import se.emilsjolander.flipview.FlipView;
import se.emilsjolander.flipview.OverFlipMode;

/**
 * Listens to its own FlipView for page changes and overflips, and serves as the adapter's
 * LoaderCallback so that pages can open articles through loadArticle.
 */
public class RessortFlipFragment extends BaseRessortFragment implements FlipView.OnFlipListener, FlipView.OnOverFlipListener, RessortAdapter.LoaderCallback {

    private static final String TAG = "RessortFlipFragment";
    private View mProgressIndicator;

    private FlipView mFlipView;
    private AtomicBoolean mUpdatedArticleWasOpened;

    private View mNoResultsView;
    private TextView mResultText;

    public static Fragment newInstance() {
        return new RessortFlipFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mUpdatedArticleWasOpened = new AtomicBoolean(false);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_start_flip, container, false);
        mProgressIndicator = view.findViewById(R.id.progressIndicator);
        mNoResultsView = view.findViewById(R.id.noResultsText);
        // resultText is looked up inside the no-results container, so both views are shown and
        // hidden together in showNoResultsMessage and hideNoResultsMessage.
        mResultText = (TextView) mNoResultsView.findViewById(R.id.resultText);
        initFlipView(view);

        return view;
    }

    private void initFlipView(View view) {
        mFlipView = (FlipView) view.findViewById(R.id.flip_view);
        mFlipView.setOnFlipListener(this);
        mFlipView.peakNext(false);
        mFlipView.setOverFlipMode(OverFlipMode.GLOW);
        mFlipView.setOnOverFlipListener(this);
        // The progress indicator doubles as the flip view's empty view, so it appears whenever
        // setupPagesAdapter installs a null adapter.
        mFlipView.setEmptyView(mProgressIndicator);
    }

    @Override
    public void onResume() {
        super.onResume();


        // With no ressort set, no message is shown and no adapter is built.
        if (getRessort() == null) {
            // do nothing
        } else {
            if (getRessort().getArticles().isEmpty()) {
                // With no articles, an alert about the failed download is opened only when the
                // device is offline, but the no-results text is shown in both cases.
                if (!NetworkUtils.getInstance(getActivity()).isOnline()) {
                    ((DialogActionBarActivity) getActivity()).openAlertDialog(R.string.info, R.string.downloadFailed, R.string.message_ressort, R.string.device_is_offline);
                }
                showNoResultsMessage();
            } else {
                hideNoResultsMessage();

                CustomApplication application = CustomApplication.getInstance();
                // The application's pending ressort is passed to updateRessort and then cleared
                // from the application, so each one is handed over only once.
                application.syncWithArticleState();
                updateRessort(application.getRessort());
                application.setRessort(null);

                setupPagesAdapter();

                int articleNumberInFlipview = CustomApplication.getInstance().getStateInRessortFlipFragment().getArticlePosition();

                // Stored positions are page index times three, so a stored 12 reopens page 4; a
                // stored 0 stays 0.
                if (articleNumberInFlipview > 0) {
                    articleNumberInFlipview = articleNumberInFlipview / 3;
                }

                mFlipView.flipTo(articleNumberInFlipview);
            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancels all requests of the shared ImageLab when the fragment goes away.
        ImageLab.getInstance(getActivity()).cancelAll();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.ressort_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_refresh) {
            if (NetworkUtils.getInstance(getActivity()).isOnline()) {
                // A refresh is skipped while another one runs, when there is no ressort, before
                // any content has loaded, and for topic ressorts.
                if (!mIsRefreshing.get() && (getRessort() != null)) {
                    if (!CustomApplication.getInstance().getStateInRessortFlipFragment().isThereLoadedContent() || getRessort().isTopic()) {
                        // ignore refresh if there is nothing loaded yet or it's not a normal ressort
                    } else {
                        ((DialogActionBarActivity) getActivity()).showLoadingOverlay();
                        ((CustomApplication) getActivity().getApplication()).mTmpReadArticleNodeId = null;
                        refresh(true);
                    }
                }
            } else {
                ((DialogActionBarActivity) getActivity()).openAlertDialog(R.string.title_info, R.string.device_is_offline);
            }
        }
        // The superclass call runs for every item, including a handled refresh.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void loadArticle(int position, Context context, boolean asForceUpdate) {
        // The article is not opened if the fragment has no activity or is detached.
        if (getActivity() != null && !isDetached()) {
            ArticlePagerActivity
                    .openArticle()
                    .fromRessort(getRessort())
                    .atPosition(position)
                    .withActionBarTitle(getTitle())
                    .asForceUpdate(asForceUpdate)
                    .now(getActivity());
        }
    }


    @Override
    public void setUpdatedArticleOpened() {
        mUpdatedArticleWasOpened.set(true);
    }

    /*******************************************************************************
     * Flip View callbacks
     */
    @Override
    public void onFlippedToPage(FlipView v, int position, long id) {
        // Saves the page index times three; for example, page 4 is stored as 12.
        CustomApplication.getInstance().getStateInRessortFlipFragment().setArticlePosition(position * 3);

        // On the last page the next batch is requested, and onRessortUpdated later rebuilds the
        // adapter with the extra pages.
        if (position == (mFlipView.getPageCount() - 1)) {
            autoLoadNextAvailableRessort();
        }
    }

    @Override
    public void onOverFlip(FlipView v, OverFlipMode mode, boolean overFlippingPrevious, float overFlipDistance, float flipDistancePerPage) {
        // do nothing
    }

    private void autoLoadNextAvailableRessort() {
        if (getRessort() != null) {
            String nextResultURL = getRessort().getNextResultURL();

            // Without a next result URL, no fetch is started.
            if (!TextUtils.isEmpty(nextResultURL)) {
                fetchRessort(nextResultURL);
            }
        }
    }

    @Override
    protected void onRessortUpdated() {
        // The flag is cleared before posting because setupPagesAdapter keeps the old adapter while
        // mIsRefreshing is set.
        mIsRefreshing.set(false);

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A refresh run again on resume found the articles emptied and showed no results.
                hideNoResultsMessage();
                setupPagesAdapter();
                ((DialogActionBarActivity) getActivity()).hideLoadingOverlay();

                // Converts the stored position back to a page and clamps it to the last page: with
                // 6 pages and a stored 30, page 10 exceeds index 5, so the view flips to 5.
                int articleNumberInFlipview = CustomApplication.getInstance().getStateInRessortFlipFragment().getArticlePosition() / 3;
                Log.w(TAG, "loading page " + articleNumberInFlipview + "...");
                int maxPageIndex = mFlipView.getPageCount() - 1;
                if (articleNumberInFlipview > maxPageIndex) {
                    mFlipView.flipTo(maxPageIndex);
                } else {
                    mFlipView.flipTo(articleNumberInFlipview);
                }

            }
        });
    }

    private void showNoResultsMessage() {
        ((DialogActionBarActivity) getActivity()).hideLoadingOverlay();
        mProgressIndicator.setVisibility(View.GONE);
        mNoResultsView.setVisibility(View.VISIBLE);
        mResultText.setVisibility(View.VISIBLE);
        // The message is built as HTML so the entity quotes render. The quoted part names the
        // ressort title, or the search item when the title is empty, and is left out entirely when
        // there is no ressort.
        mResultText.setText(Html.fromHtml("Keine Treffer " +
                (getRessort() == null ? "" : "zu &bdquo;"
                        + (TextUtils.isEmpty(getRessort().getRessortTitle()) ? getRessort().getSearchItem() : getRessort().getRessortTitle())
                        + "&ldquo; ") + "gefunden."));
    }

    private void hideNoResultsMessage() {
        // The progress indicator stays visible only while there is no ressort or it has no
        // articles; onResume calls this only when articles exist, so there it hides the indicator.
        mProgressIndicator.setVisibility((getRessort() == null || getRessort().getArticles().isEmpty()) ? View.VISIBLE : View.GONE);
        mNoResultsView.setVisibility(View.GONE);
        mResultText.setVisibility(View.GONE);
    }

    private void setupPagesAdapter() {
        if (getActivity() != null && mFlipView != null) {

            // A null adapter lets the flip view fall back to its empty view.
            if (getRessort() == null || getRessort().getArticles().isEmpty()) {
                mFlipView.setAdapter(null);
            } else if (!mIsRefreshing.get()) {
                // Tracking runs every time a new adapter is built, not just once.
                trackRessort();

                RessortAdapter adapter = new RessortAdapter(this, getRessort(), getTitle());

                mFlipView.setAdapter(adapter);
            }
        }
    }

}

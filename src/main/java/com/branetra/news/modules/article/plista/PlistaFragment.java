/*
 * Shows the recommendations for one article in a list whose height is set to fit every row. The
 * list comes from the creation arguments or from saved state. When neither holds any items, a
 * background PlistaLoader asks the REST client for them using the article node id. Each time
 * setupAdapter runs, it computes a height from the item count and passes that height and the list
 * to the optional Callback, so setCallback has to come before the view is created to receive the
 * first report. Tapping an article row fetches the article and opens it in ArticlePagerActivity,
 * while any other row opens its URL.
 */
package com.branetra.news.modules.article.plista;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TableRow;

import androidx.fragment.app.ListFragment;

import com.branetra.basic.DialogActionBarActivity;
import com.branetra.news.R;
import com.branetra.news.model.Article;
import com.branetra.news.model.PlistaRecommendation;
import com.branetra.news.modules.article.ArticlePagerActivity;
import com.branetra.news.utils.cache.ArticleFetcherTask;
import com.branetra.news.utils.log.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Fragment to present plista recommendations.
 */
public class PlistaFragment extends ListFragment {
    /**
     * The same key holds the node id in both the arguments bundle and the saved-state bundle.
     */
    private static final String STATE_ARTICLE_NODE_ID = "STATE_ARTICLE_NODE_ID";
    private static final String ARG_POSITION = "ARG_POSITION";
    private static final String ARG_RECOMMENDATIONS = "ARG_RECOMMENDATIONS";

    private Callback mCallback;
    private PlistaAdapter mAdapter;
    private String mArticleNodeId;
    private ArrayList<PlistaRecommendation> mRecommendations;
    private PlistaLoader mPlistaLoader;
    private int mPosition;
    private View mFullView;

    public interface Callback {
        /**
         * called when loading recommendations finished
         *
         * @param listHeight      height of the list displaying recommendations
         * @param recommendations list of recommendations
         */
        void onFinish(int listHeight, List<PlistaRecommendation> recommendations);
    }

    /**
     * A null or empty recommendation list is allowed here and makes onViewCreated fetch the
     * recommendations instead.
     */
    public static PlistaFragment newInstance(String articleNodeId, int position,
                                             ArrayList<PlistaRecommendation> recommendations) {
        PlistaFragment fragment = new PlistaFragment();
        Bundle args = new Bundle();
        args.putString(STATE_ARTICLE_NODE_ID, articleNodeId);
        args.putInt(ARG_POSITION, position);
        args.putParcelableArrayList(ARG_RECOMMENDATIONS, recommendations);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On first creation the argument list is copied into a new ArrayList, so this fragment
        // adds to and replaces its own list; a null argument list leaves mRecommendations null.
        if (savedInstanceState == null) {
            mArticleNodeId = getArguments().getString(STATE_ARTICLE_NODE_ID);

            ArrayList<PlistaRecommendation> recommendations =
                    getArguments().getParcelableArrayList(ARG_RECOMMENDATIONS);

            if (recommendations != null) {
                mRecommendations = new ArrayList<>();
                mRecommendations.addAll(recommendations);
            }
        } else {
            // After recreation the saved list is used as it is, and it may be null when nothing
            // was loaded before saving.
            mArticleNodeId = savedInstanceState.getString(STATE_ARTICLE_NODE_ID);
            mRecommendations = savedInstanceState.getParcelableArrayList(ARG_RECOMMENDATIONS);
        }

        // The position is always read from the arguments, even after recreation.
        mPosition = getArguments().getInt(ARG_POSITION);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mFullView = inflater.inflate(R.layout.fragment_plista, container, false);
        return mFullView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupAdapter();
        // setupAdapter runs first, so with no data the view stays hidden and the callback gets
        // height 0 until the loader delivers results.
        if (mRecommendations == null || mRecommendations.isEmpty()) {
            mPlistaLoader = new PlistaLoader();
            mPlistaLoader.execute(mArticleNodeId);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(STATE_ARTICLE_NODE_ID, mArticleNodeId);
        outState.putInt(ARG_POSITION, mPosition);
        outState.putParcelableArrayList(ARG_RECOMMENDATIONS, mRecommendations);
        super.onSaveInstanceState(outState);
    }

    /**
     * Sets a fixed height through new TableRow layout params with the parent's full width,
     * replacing whatever params the list had.
     */
    public void updateListHeight(int listHeight) {
        getListView().setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                listHeight));
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        PlistaRecommendation plistaRecommendation = (PlistaRecommendation) getListAdapter().getItem(position);

        // Article rows and other rows are told apart the same way PlistaAdapter chooses their
        // layout.
        if (plistaRecommendation.isArticle()) {
            openArticle(plistaRecommendation);
        } else {
            // Non-article rows are opened by their URL in whichever activity handles ACTION_VIEW.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(plistaRecommendation.getUrl()));
            startActivity(browserIntent);
        }
    }

    /**
     * Fetches the article JSON named after the node id (node id 42 gives "article_42.json"), then
     * opens it in ArticlePagerActivity or shows a download-failed alert when the result is null.
     */
    private void openArticle(PlistaRecommendation plistaRecommendation) {
        ArticleFetcherTask articleFetcherTask = new ArticleFetcherTask(getActivity(),
                new ArticleFetcherTask.Callback() {
                    @Override
                    public void oneFetched(Article downloadedArticle) {
                        // The fetch can finish after the fragment has lost its activity, and
                        // without this check the calls on getActivity() below would fail.
                        if (getActivity() == null) {
                            return;
                        }

                        if (downloadedArticle == null) {
                            ((DialogActionBarActivity) getActivity()).openAlertDialog(R.string.title_info, R
                                            .string.downloadFailed, R
                                            .string.message_article,
                                    R.string.empty);
                        } else {
                            Intent i = new Intent(getActivity(), ArticlePagerActivity.class);
                            i.putExtra("EXTRA_ARTICLE", downloadedArticle);
                            i.putExtra("EXTRA_ACTIONBAR_TITLE", downloadedArticle
                                    .getFirstRessortName());
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getActivity().startActivity(i);
                        }
                    }

                    // The batch callback is left empty; only oneFetched acts on the result.
                    @Override
                    public void allFetched(List<Article> downloadedArticles) {
                    }
                });

        articleFetcherTask.execute("article_" + plistaRecommendation.getNodeId() + ".json");
    }

    /**
     * Runs after view creation and again after each load. It returns early without an activity
     * because the adapter and resources need one.
     */
    private void setupAdapter() {
        if (getActivity() == null) {
            return;
        }

        // Stays 0 when there is nothing to show, and that 0 is the height the callback receives.
        int listHeight = 0;

        if ((mRecommendations != null) && !mRecommendations.isEmpty()) {
            mFullView.setVisibility(View.VISIBLE);

            mAdapter = new PlistaAdapter(this, mRecommendations);
            setListAdapter(mAdapter);
            float itemsCount = mRecommendations.size();
            // Height is count × (row height + row padding) + one all-lines height, truncated to
            // int; e.g. 5 items, 100px rows, 8px padding and 10px lines give 5×100 + 5×8 + 10 =
            // 550.
            listHeight = (int) (itemsCount * getResources().getDimension(R.dimen.article_list_item_height) +
                    itemsCount * getResources().getDimension(R.dimen.article_list_item_padding) +
                    getResources().getDimension(R.dimen.article_list_all_lines_height));
            updateListHeight(listHeight);
        } else {
            // With no data the adapter is removed and the whole fragment view is hidden.
            setListAdapter(null);
            mFullView.setVisibility(View.GONE);
        }

        // The list passed on may be null or empty here, paired with height 0.
        if (mCallback != null) {
            mCallback.onFinish(listHeight, mRecommendations);
        }
    }

    @Override
    public void onDestroy() {
        // A cancelled AsyncTask skips onPostExecute, so a destroyed fragment never gets its
        // adapter rebuilt.
        if (mPlistaLoader != null) {
            mPlistaLoader.cancel(true);
        }

        super.onDestroy();
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    /**
     * Loads recommendations off the main thread for the node id given to execute, then stores,
     * reorders and shows them on the main thread.
     */
    private class PlistaLoader extends AsyncTask<String, Void, List<PlistaRecommendation>> {
        @Override
        protected List<PlistaRecommendation> doInBackground(String... articleNodeId) {
            List<PlistaRecommendation> recommendationList;

            try {
                // Any exception here, including one from a null activity after the fragment has
                // gone, becomes an empty list instead of failing the task.
                recommendationList = PlistaRestClient.getInstance(getActivity().getApplicationContext())
                        .listRecommendations(articleNodeId[0]);
            } catch (Exception e) {
                recommendationList = Collections.emptyList();
            }

            return recommendationList;
        }

        @Override
        protected void onPostExecute(List<PlistaRecommendation> recommendationList) {
            // Results are dropped once the fragment has lost its activity or been detached.
            if ((getActivity() == null) || isDetached() || (recommendationList == null)) {
                return;
            }

            mRecommendations = new ArrayList<>();
            try {
                mRecommendations.addAll(recommendationList);

                // This is the same count resource the REST client sends as the count parameter.
                // The list is reordered only when exactly that many items came back, and a
                // non-numeric value ends in the catch below, leaving the old view unchanged.
                int articleCount = Integer.parseInt(getResources().getString(R.string.plistaArticleCount));

                if (mRecommendations.size() == articleCount) {
                    mRecommendations = sortRecommendations();
                }

                setupAdapter();
            } catch (Exception e) {
                Log.e("PlistaFragment", e.getMessage());
            }
        }

        // arrange fetched recommendations list
        private ArrayList<PlistaRecommendation> sortRecommendations() {
            ArrayList<PlistaRecommendation> articles = new ArrayList<>();
            List<PlistaRecommendation> ads = new ArrayList<>();

            // Items that are neither articles nor of type "pet" are left out of the reordered
            // list.
            for (PlistaRecommendation recommendation : mRecommendations) {
                if (recommendation.isArticle()) {
                    articles.add(recommendation);
                }

                if ("pet".equals(recommendation.getType())) {
                    ads.add(recommendation);
                }
            }

            int addedAdsCount = 0;
            int index = 1;
            int adCount = ads.size();
            int plistaAdCount = Integer.parseInt(getResources().getString(R.string.plistaAdCount));

            // Inserts up to plistaAdCount ads, the first at index 1 and each later one 4 slots on,
            // clamped to the list end; 6 articles and 2 ads give A,P,A,A,A,P,A,A.
            while (addedAdsCount < adCount && addedAdsCount < plistaAdCount) {
                articles.add(Math.min(index, articles.size()), ads.get(addedAdsCount));
                index += 4;
                addedAdsCount++;
            }

            return articles;
        }
    }
}

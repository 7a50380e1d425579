/*
 * Shows a search field as the list's header row and, when a query is submitted, fetches matching
 * articles in a background SearchTask and binds them to the list through SearchAdapter. The query
 * and the fetched Ressort survive recreation through the saved state, while the arguments only
 * seed the query and whether to search right away on first creation. SearchTask uses the loading,
 * list and message views, so it may only start after onCreateView has set them. Tapping a result
 * first checks access with Authenticator and, if allowed, opens the article pager at that result.
 */
package com.branetra.news.modules.search;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.branetra.auth.Authenticator;
import com.branetra.auth.activity.AuthActivity;
import com.branetra.basic.DialogActionBarActivity;
import com.branetra.news.R;
import com.branetra.news.basic.BaseClearableEditText;
import com.branetra.news.basic.ClearableEditText;
import com.branetra.news.model.Article;
import com.branetra.news.model.Ressort;
import com.branetra.news.modules.article.ArticlePagerActivity;
import com.branetra.news.modules.categories.topics.MyTopicsActivity;
import com.branetra.news.modules.tracking.TrackingUtils;
import com.branetra.news.utils.log.Log;
import com.branetra.news.utils.network.NetworkUtils;
import com.branetra.news.utils.network.NewsNC2RESTClient;

/**
 * A ListFragment that handles interaction with the ListView representing
 * the search results.
 */
public class SearchFragment extends ListFragment {

    private static final String TAG = "SearchFragment";
    /**
     * Used only for saved state; the query key serves both arguments and saved state.
     */
    private static final String ARG_RESULTS = "ARG_RESULTS";
    private static final String ARG_QUERY = "ARG_QUERY";
    private static final String ARG_DO_SEARCH = "ARG_DO_SEARCH";
    private ClearableEditText mSearch;
    private TextView mSearchResultMessage;
    /**
     * Last search result, null before a search or after a failed one; it backs the adapter, the
     * saved state and the article pager intent.
     */
    private Ressort mResults;
    private String mQuery;
    /**
     * Read only from the arguments on first creation; after recreation it stays false, so the
     * saved results are shown instead of searching again.
     */
    private boolean mDoSearch;
    private LinearLayout mLoadingView;
    private SearchAdapter mAdapter;
    private Context mApplicationContext;
    private ListView mListView;

    /**
     * Liefert eine neu Instanz von SearchFragment.
     */
    public static Fragment newInstance() {
        Fragment fragment = new SearchFragment();

        Bundle argumentBundle = new Bundle();
        // An empty query with no automatic search opens the screen with an empty field and no
        // results.
        argumentBundle.putString(ARG_QUERY, "");
        argumentBundle.putBoolean(ARG_DO_SEARCH, false);
        fragment.setArguments(argumentBundle);

        return fragment;
    }

    /**
     * Liefert eine neu Instanz von SearchFragment.
     *
     * @param query Suchwort.
     * @param doSearch ob die Suche sofort gestartet werden soll.
     * @return Instanz des neuen Fragments.
     */
    public static Fragment newInstance(String query, boolean doSearch) {
        Fragment fragment = new SearchFragment();

        Bundle argumentBundle = new Bundle();
        argumentBundle.putString(ARG_QUERY, query);
        argumentBundle.putBoolean(ARG_DO_SEARCH, doSearch);
        fragment.setArguments(argumentBundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments count only on first creation; on recreation the saved query and results take
        // their place.
        if (null == savedInstanceState) {
            mQuery = getArguments().getString(ARG_QUERY);
            mDoSearch = getArguments().getBoolean(ARG_DO_SEARCH);
            setListAdapter(null);
        } else {
            mQuery = savedInstanceState.getString(ARG_QUERY);
            mResults = savedInstanceState.getParcelable(ARG_RESULTS);
        }

        // Kept for starting activities from the click callbacks; starting from an application
        // context requires FLAG_ACTIVITY_NEW_TASK, which onListItemClick sets.
        mApplicationContext = getActivity().getApplicationContext();

        TrackingUtils.getTracker(getActivity()).trackView(R.string.menuItemSearch);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(ARG_QUERY, mQuery);
        // mResults may be null here, and onCreate then restores null, which leaves the list empty.
        outState.putParcelable(ARG_RESULTS, mResults);

        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_search, container, false);

        View headerView = inflater.inflate(R.layout.fragment_search_header, container, false);
        // ListView lays out its rows with AbsListView.LayoutParams, so the header gets those
        // instead of params matching container.
        headerView.setLayoutParams(
                new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                        AbsListView.LayoutParams.WRAP_CONTENT));

        mSearch = (ClearableEditText) headerView.findViewById(R.id.search_bar_text);
        mListView = (ListView) view.findViewById(android.R.id.list);
        // As a header the search field scrolls with the results and takes list position 0, which
        // onListItemClick skips.
        mListView.addHeaderView(headerView);

        mLoadingView = (LinearLayout) view.findViewById(R.id.progress);

        // A preset query is shown without focus and with its clear button hidden.
        if (!TextUtils.isEmpty(mQuery)) {
            mSearch.setText(mQuery);
            mSearch.clearFocus();
            mSearch.setClearButtonVisible(false);
        }

        mSearch.setOnActionListener(new BaseClearableEditText.OnActionListener() {

            @Override
            public void done() {
                // mQuery is overwritten before the empty check, so an empty submission still
                // replaces the query that is saved, though no search starts.
                mQuery = String.valueOf(mSearch.getText());

                if (TextUtils.isEmpty(mQuery)) {
                    return;
                }

                new SearchTask().execute(mQuery);
            }

            @Override
            public void canceled(boolean wasFilterActive) {
                // Cancelling with no active filter closes the whole screen; the null check covers
                // a fragment that is no longer attached.
                if (!wasFilterActive && getActivity() != null) {
                    getActivity().finish();
                }
            }
        });

        final ImageView addTopicIcon = (ImageView) view.findViewById(R.id.addTopicIcon);
        addTopicIcon.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                Intent startMyTopics = new Intent(getActivity(), MyTopicsActivity.class);
                // Uses the field's current text rather than mQuery, so an edited but unsubmitted
                // term is passed on.
                startMyTopics.putExtra("EXTRA_ADD_TOPIC", String.valueOf(mSearch.getText()));
                startActivity(startMyTopics);
            }
        });

        mSearchResultMessage = (TextView) headerView.findViewById(R.id.resultText);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs after the view exists so restored results show again; an immediate search, if
        // requested, starts after that.
        setupAdapter();

        if (mDoSearch) {
            new SearchTask().execute(mQuery);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, final int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Position 0 ist der Header mit dem Suchfeld
        if (position < 1) {
            return;
        }
        Authenticator.OnAuthenticationFinished listener = new Authenticator.OnAuthenticationFinished() {

            @Override
            public void onAllowed(Context applicationContext) {
                // Starts from the application context, hence NEW_TASK; the pager receives the
                // whole result Ressort, the tapped article's index and the query as its title.
                Intent i = new Intent(mApplicationContext, ArticlePagerActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("EXTRA_RESSORT", mResults);
                i.putExtra("EXTRA_POSITION", position - 1);
                i.putExtra("EXTRA_ACTIONBAR_TITLE", mQuery);
                mApplicationContext.startActivity(i);
            }

            @Override
            public void onNotAllowed() {
                AuthActivity.openUniversalScreen(mApplicationContext, -1, this);
            }
        };
        // Positions count the header, so the first result row arrives as position 1 and maps to
        // article 0. mResults is non-null here because the list only has result rows once
        // setupAdapter has bound a result.
        Article article = mResults.getArticles().get(position -1);
        Log.d(TAG, "Artikel: " + article.getTitle());


        Authenticator.getInstance(this.getActivity()).checkSection(-1, listener, article.getArticleNodeId());
    }

    /**
     * Bindet die erhaltenen Daten an die GUI-Elemente.
     */
    private void setupAdapter() {
        // Returns early when detached, because SearchAdapter takes its context from the fragment's
        // activity.
        if (getActivity() == null) {
            return;
        }

        if (mResults == null) {
            // A null result removes the adapter, so a failed search also clears earlier results.
            setListAdapter(null);
        } else {
            // A new adapter is built on each result, wrapping that result's article list.
            mAdapter = new SearchAdapter(this, mResults.getArticles());
            setListAdapter(mAdapter);
        }
    }

    /**
     * Startet die Suche im Hintergrund.
     */
    private class SearchTask extends AsyncTask<String, Void, Ressort> {

        @Override
        protected void onPreExecute() {
            // While loading, only the progress view is visible; list and message are hidden.
            mLoadingView.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.INVISIBLE);
            mSearchResultMessage.setVisibility(View.INVISIBLE);
        }

        @Override
        protected Ressort doInBackground(String... params) {
            Ressort result = null;

            try {
                // Runs the search call synchronously on the worker thread; if it throws, result
                // stays null.
                result = NewsNC2RESTClient.getInstance().search(params[0]).execute().body();
            } catch (Exception e) {
                Log.w(TAG, "Error while searching for" + params[0]);

                // The dialog is chosen by connectivity, a search message when online and an
                // offline notice otherwise; the cast requires the host activity to be a
                // DialogActionBarActivity.
                if (NetworkUtils.getInstance(getActivity()).isOnline()) {
                    ((DialogActionBarActivity) getActivity()).openAlertDialog(
                            R.string.info,
                            R.string.message_search,
                            R.string.empty);
                } else {
                    ((DialogActionBarActivity) getActivity()).openAlertDialog(R.string.info,
                            R.string.device_is_offline_complete);
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(Ressort result) {
            super.onPostExecute(result);

            mLoadingView.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
            mSearchResultMessage.setVisibility(View.VISIBLE);

            // A null result is stored too, so the saved state and later clicks match what the list
            // shows.
            mResults = result;



            // Both a null and an empty result lead to the no-hits message; HTML entities put the
            // query in German quotation marks.
            if (result != null && !result.getArticles().isEmpty()) {
                mSearchResultMessage.setText(Html.fromHtml("Treffer zu &bdquo;"
                        + mQuery + "&ldquo;"));

            } else {
                mSearchResultMessage.setText(Html.fromHtml("Keine Treffer zu &bdquo;"
                        + mQuery + "&ldquo; gefunden"));
            }

            setupAdapter();
            // Each finished search is tracked together with its query.
            TrackingUtils.getTracker(getActivity())
                    .trackView(R.string.tracking_view_search, mQuery);
        }
    }
}

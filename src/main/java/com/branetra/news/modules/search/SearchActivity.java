/*
 * The search screen. The action bar's SearchView of the main screen starts it with ACTION_SEARCH
 * and the query (see res/xml/searchable.xml); the fragment then searches at once. Started any other
 * way it opens with an empty search field.
 */
package com.branetra.news.modules.search;

import android.app.SearchManager;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.branetra.basic.SingleFragmentActionBarActivity;
import com.branetra.news.R;

public class SearchActivity extends SingleFragmentActionBarActivity {

    public SearchActivity() {
        super(R.string.menuItemSearch);
    }

    @Override
    public Fragment createFragment() {
        Intent intent = getIntent();
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            return SearchFragment.newInstance(intent.getStringExtra(SearchManager.QUERY), true);
        }
        return SearchFragment.newInstance();
    }
}

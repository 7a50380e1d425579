/*
 * Hosts the category settings (CategoriesFragment, which sets the title) with an up arrow that
 * closes the screen.
 */
package com.branetra.news.modules.categories;

import androidx.fragment.app.Fragment;

import com.branetra.basic.SingleFragmentActionBarActivity;

public class CategoriesActivity extends SingleFragmentActionBarActivity {

    public CategoriesActivity() {
        super(0);
    }

    @Override
    public Fragment createFragment() {
        return CategoriesFragment.newInstance();
    }
}

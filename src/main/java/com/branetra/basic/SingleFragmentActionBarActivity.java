package com.branetra.basic;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentFactory;
import androidx.fragment.app.FragmentManager;

import com.branetra.news.R;

/**
 * An action bar screen that shows the one fragment createFragment() gives. After a recreation the
 * restored fragment is reused; it is instantiated through createFragment(), so subclasses that
 * keep the fragment they create hold the restored one. A subclass built with a title gets an up
 * arrow that closes the screen.
 */
public abstract class SingleFragmentActionBarActivity extends DialogActionBarActivity {

    private Fragment mCreatedFragment;
    private boolean mCreatedFragmentUsed;
    private final boolean mUpCloses;
    private final int mTitle;

    protected SingleFragmentActionBarActivity() {
        mUpCloses = false;
        mTitle = 0;
    }

    /**
     * A screen whose up arrow closes it, titled title (0 leaves the title to its fragment).
     */
    protected SingleFragmentActionBarActivity(@StringRes int title) {
        mUpCloses = true;
        mTitle = title;
    }

    public abstract Fragment createFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getSupportFragmentManager().setFragmentFactory(new FragmentFactory() {
            @NonNull
            @Override
            public Fragment instantiate(@NonNull ClassLoader classLoader, @NonNull String className) {
                if (mCreatedFragment == null) {
                    mCreatedFragment = createFragment();
                }
                if (!mCreatedFragmentUsed && mCreatedFragment.getClass().getName().equals(className)) {
                    mCreatedFragmentUsed = true;
                    return mCreatedFragment;
                }
                return super.instantiate(classLoader, className);
            }
        });
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_fragment);

        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.findFragmentById(R.id.fragmentContainer) == null) {
            Fragment fragment = (mCreatedFragment != null && !mCreatedFragmentUsed) ? mCreatedFragment : createFragment();
            mCreatedFragmentUsed = true;
            fragmentManager.beginTransaction().add(R.id.fragmentContainer, fragment).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (mUpCloses) {
            ActionBar actionBar = getSupportActionBar();
            if (mTitle != 0) {
                actionBar.setTitle(mTitle);
            }
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mUpCloses && item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

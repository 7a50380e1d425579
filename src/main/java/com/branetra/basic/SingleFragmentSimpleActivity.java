package com.branetra.basic;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentFactory;
import androidx.fragment.app.FragmentManager;

import com.branetra.news.R;

/**
 * A screen without action bar that shows the one fragment createFragment() gives. After a
 * recreation the restored fragment is reused; it is instantiated through createFragment(), so
 * subclasses that keep the fragment they create hold the restored one.
 */
public abstract class SingleFragmentSimpleActivity extends DialogSimpleActivity {

    private Fragment mCreatedFragment;
    private boolean mCreatedFragmentUsed;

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
}

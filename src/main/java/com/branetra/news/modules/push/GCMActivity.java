package com.branetra.news.modules.push;

import androidx.fragment.app.Fragment;

import com.branetra.basic.SingleFragmentActionBarActivity;
import com.branetra.news.R;

/**
 * Hosts the push channel settings; the fragment casts it to DialogActionBarActivity.
 */
public class GCMActivity extends SingleFragmentActionBarActivity {

    public GCMActivity() {
        super(R.string.push);
    }

    @Override
    public Fragment createFragment() {
        return GCMFragment.newInstance();
    }
}

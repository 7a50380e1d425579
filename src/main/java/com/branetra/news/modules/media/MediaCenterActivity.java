package com.branetra.news.modules.media;

import androidx.fragment.app.Fragment;

import com.branetra.basic.SingleFragmentActionBarActivity;
import com.branetra.news.R;

/**
 * Hosts the media center: galleries and videos, portrait-locked by its fragment.
 */
public class MediaCenterActivity extends SingleFragmentActionBarActivity {

    public MediaCenterActivity() {
        super(R.string.mediaCenter);
    }

    @Override
    public Fragment createFragment() {
        return MediaCenterFragment.newInstance();
    }
}

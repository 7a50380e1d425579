package com.branetra.news.modules.download;

import androidx.fragment.app.Fragment;

import com.branetra.basic.SingleFragmentActionBarActivity;
import com.branetra.news.R;

/**
 * Hosts the offline download of ressorts (drawer item of the downloads).
 */
public class DownloadsActivity extends SingleFragmentActionBarActivity {

    public DownloadsActivity() {
        super(R.string.menuItemDownloads);
    }

    @Override
    public Fragment createFragment() {
        return DownloadFragment.newInstance();
    }
}

package com.branetra.news.modules.article.media.video;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.branetra.basic.SingleFragmentActionBarActivity;
import com.branetra.news.R;

/**
 * Plays the video given by the String extra "VIDEOID" in the Brightcove player. The player lies in
 * this activity's own layout, because VideoFragment looks it up in the activity.
 */
public class VideoActivity extends SingleFragmentActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // replaces the plain fragment container; the fragment goes into this layout's container
        setContentView(R.layout.activity_video);
    }

    @Override
    public Fragment createFragment() {
        return new VideoFragment();
    }
}

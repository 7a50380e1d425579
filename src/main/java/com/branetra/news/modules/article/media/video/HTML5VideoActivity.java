/*
 * Hosts HTML5VideoFragment with the action bar hidden and finishes itself as soon as it is left.
 * Callers start it through openVideo(video).now(context), which puts the video into the intent
 * extra that the fragment reads.
 */
package com.branetra.news.modules.article.media.video;

import android.content.Context;
import android.content.Intent;
import android.view.Menu;

import androidx.fragment.app.Fragment;

import com.branetra.basic.SingleFragmentActionBarActivity;
import com.branetra.news.model.Video;

public class HTML5VideoActivity extends SingleFragmentActionBarActivity {

  private Fragment mFragment;

  public static IntentBuilder openVideo(Video video) {
    return new IntentBuilder(video);
  }

  @Override
  public Fragment createFragment() {
    mFragment = HTML5VideoFragment.newFragment();
    return mFragment;
  }

  @Override
  public void onBackPressed() {
    ((HTML5VideoFragment) mFragment).stopVideo();
    finish();
  }

  /**
   * Pausing, for example when another app comes to the front, also stops the video and closes the
   * screen, so playback never continues in the background.
   */
  @Override
  protected void onPause() {
    ((HTML5VideoFragment) mFragment).stopVideo();
    super.onPause();
    finish();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getSupportActionBar().hide();

    return super.onCreateOptionsMenu(menu);
  }

  public static class IntentBuilder {
    private final Video mVideo;

    private IntentBuilder(Video video) {
      mVideo = video;
    }

    public void now(Context context) {
      if (mVideo == null) return;
      Intent intent = new Intent(context, HTML5VideoActivity.class);
      intent.putExtra(HTML5VideoFragment.VIDEO, mVideo);
      // The new-task flag lets now() be called with a context that is not an activity.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intent);
    }
  }
}

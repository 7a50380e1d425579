/*
 * Plays a Video inside a web page template. The fragment loads the template URL into a
 * CustomWebView and exposes a VideoWebInterface under the JavaScript name "Video", which reports
 * back through mVideoWebViewCallback. Once the template is loaded, the video is serialised to JSON
 * and handed to the page's playVideo function; until then the page is only asked isReady().
 * Stopping blanks the page and finishes the host activity.
 */
package com.branetra.news.modules.article.media.video;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.branetra.basic.DialogActionBarActivity;
import com.branetra.news.R;
import com.branetra.news.basic.CustomWebChromeClient;
import com.branetra.news.basic.WebFragment;
import com.branetra.news.basic.views.CustomWebView;
import com.branetra.news.model.Video;
import com.branetra.news.modules.media.VideoWebInterface;
import com.branetra.news.modules.tracking.TrackingUtils;
import com.branetra.news.utils.WebViewUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class HTML5VideoFragment extends WebFragment {

  public static final String VIDEO = "VIDEO";
  private Video mVideo;
  private LinearLayout mFullScreenLayout;

  /**
   * Its methods are invoked by the VideoWebInterface registered in initWebView, and also directly
   * by onViewCreated and stopVideo.
   */
  VideoWebInterface.Callback mVideoWebViewCallback = new VideoWebInterface.Callback() {
    @Override
    public void setTemplateLoaded(boolean loaded) {
      mTemplateLoaded = loaded;
    }

    @Override
    public void handleTemplateState() {

      if (getActivity() == null) return;

      // JavaScript interface calls arrive on a background thread, so the WebView is only touched
      // after switching to the UI thread.
      getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {

          try {
            if (mVideo == null || !mTemplateLoaded) {

              //template not ready yet: ask it for its state
              WebViewUtils.evaluateJavascript(mWebView, "isReady();");
            } else {

              try {
                // The video goes through Gson and then JSONObject so that the issueSourceCreated
                // field can be dropped before the object is written into the script call.
                JSONObject jVideo = new JSONObject(new Gson().toJson(mVideo));
                jVideo.remove("issueSourceCreated");
                WebViewUtils.evaluateJavascript(mWebView, "playVideo( " + jVideo + " );");

                mWebView.scrollTo(0, 0);
              } catch (JSONException e) {
                // If the JSON cannot be built, the user sees a short notice and the screen is
                // closed.
                Toast.makeText(getActivity(), "Video kann zur Zeit nicht abgespielt werden", Toast.LENGTH_SHORT).show();
                stop();
              }
            }
          } catch (Exception ex) {
            //ignored
          }
        }
      });
    }

    @Override
    public void jsonLoaded() {

      //scroll to top and release the orientation lock after a short delay
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          mWebView.scrollTo(0, 0);
          getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
      }, 500);
    }

    @Override
    public void stop() {
      // Loading an empty URL replaces the page, which ends playback before the host activity
      // finishes.
      mWebView.loadUrl("");
      getActivity().finish();
    }
  };

  public static Fragment newFragment() {
    return new HTML5VideoFragment();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The video comes from the host activity's intent, as put there by
    // HTML5VideoActivity.IntentBuilder. It must be present, since its name is tracked right away.
    mVideo = getActivity().getIntent().getParcelableExtra(VIDEO);

    TrackingUtils.getTracker(getActivity()).trackView(R.string.tracking_view_video, mVideo.getName());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.webview_video, container, false);
    view.setBackgroundColor(Color.TRANSPARENT);
    mWebView = (CustomWebView) view.findViewById(R.id.videoWebView);
    mFullScreenLayout = (LinearLayout) view.findViewById(R.id.videoContainer);
    initWebView();
    return view;
  }


  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Runs the first template check. With the template not yet loaded, this only asks the page for
    // its state.
    mVideoWebViewCallback.handleTemplateState();
  }

  @Override
  public void initWebView() {
    super.initWebView(mWebView);

    WebSettings settings = mWebView.getSettings();
    // Local file and content URLs may be loaded. On API 16 and later, pages loaded from file URLs
    // may not read other files or other origins.
    settings.setAllowFileAccess(true);
    settings.setAllowContentAccess(true);
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
      settings.setAllowFileAccessFromFileURLs(false);
      settings.setAllowUniversalAccessFromFileURLs(false);
    }
    mWebView.addJavascriptInterface(new VideoWebInterface(getActivity(), mVideoWebViewCallback), "Video");
    // The chrome client receives the full-screen container; both content-view callbacks are left
    // empty.
    mWebView.setWebChromeClient(new CustomWebChromeClient(getActivity(), mFullScreenLayout, new CustomWebChromeClient.Callback() {
      @Override
      public void hideContentView() {

      }

      @Override
      public void showContentView() {

      }
    }));

    mWebView.loadUrl(getString(R.string.video_template));
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    // Each orientation is passed to the page's rotateTo function. The host activity must be a
    // DialogActionBarActivity for the action bar cast to work.
    if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
      mWebView.loadUrl("javascript:rotateTo(\'portrait\');");
      ((DialogActionBarActivity)getActivity()).getSupportActionBar().show();
    } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
      mWebView.loadUrl("javascript:rotateTo(\'landscape\');");
      ((DialogActionBarActivity)getActivity()).getSupportActionBar().hide();
    }
  }

  public void stopVideo() {
    mVideoWebViewCallback.stop();
  }


}

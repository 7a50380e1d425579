/*
 * Plays a video from the Brightcove catalog by its id, taken from the host activity's intent.
 * onCreate reads the id and records a tracking view. onCreateView then builds a Catalog from the
 * account id and policy key resources, looks the video up, and starts playback in the activity's
 * player view when the video arrives.
 */
package com.branetra.news.modules.article.media.video;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.MediaController;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.brightcove.player.edge.Catalog;
import com.brightcove.player.edge.VideoListener;
import com.brightcove.player.view.BrightcoveVideoView;
import com.branetra.basic.DialogActionBarActivity;
import com.branetra.news.R;
import com.branetra.news.modules.tracking.TrackingUtils;

public class VideoFragment extends Fragment {

    public static final String VIDEO = "VIDEOID";
    private String mVideoId;
    private LinearLayout mFullScreenLayout;
    FragmentActivity mContext = getActivity();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // the callers pass the video's Brightcove id only
        mVideoId = getActivity().getIntent().getStringExtra(VIDEO);

        TrackingUtils.getTracker(getActivity()).trackView(R.string.tracking_view_video, mVideoId);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.brightcove_video_view, container, false);
        // the activity is not attached yet when the field is initialised
        mContext = getActivity();
        // The player view is looked up in the activity's layout, not in the view just inflated, so
        // the activity must already contain R.id.brightcoveVideoFrame.
        final BrightcoveVideoView brightcoveVideoView = (BrightcoveVideoView) mContext.findViewById(R.id.brightcoveVideoFrame);
        final Catalog catalog = new Catalog(brightcoveVideoView.getEventEmitter(), mContext.getString(R.string.brightcoveAccountId), mContext.getString(R.string.brightcovePolicyKey));
        // The platform MediaController supplies the playback controls.
        brightcoveVideoView.setMediaController(new MediaController(mContext));

        // The lookup returns at once; playback starts only in onVideo, once the catalog answers.
        catalog.findVideoByID(mVideoId, new VideoListener() {
            @Override
            public void onVideo(com.brightcove.player.model.Video video) {
                // The video is queued on the player and started right away.
                brightcoveVideoView.add(video);
                brightcoveVideoView.start();
            }
            @Override
            public void onError(String s) {
                // A catalog error is reported to the user; the player stays empty.
                if (getActivity() != null) {
                    ((DialogActionBarActivity) getActivity()).openAlertDialog(R.string.info, R.string.webview_error_video);
                }
            }
        });

        return view;
    }

}

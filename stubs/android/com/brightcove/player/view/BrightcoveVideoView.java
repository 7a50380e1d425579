// Stand-in for the Brightcove player SDK's BrightcoveVideoView (com.brightcove.player.view), the
// video renderer, which can't be had here. It keeps the videos added to it and whether it was
// started, and renders nothing.
package com.brightcove.player.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.MediaController;

import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.model.Video;

import java.util.ArrayList;
import java.util.List;

public class BrightcoveVideoView extends FrameLayout {

    private final EventEmitter eventEmitter = new EventEmitter();
    private final List<Video> videos = new ArrayList<>();
    private boolean playing;

    public BrightcoveVideoView(Context context) {
        super(context);
    }

    public BrightcoveVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EventEmitter getEventEmitter() {
        return eventEmitter;
    }

    public void setMediaController(MediaController controller) {
        controller.setAnchorView(this);
    }

    public void add(Video video) {
        videos.add(video);
    }

    public void start() {
        playing = !videos.isEmpty();
    }

    public boolean isPlaying() {
        return playing;
    }

    public Video getCurrentVideo() {
        return videos.isEmpty() ? null : videos.get(0);
    }
}

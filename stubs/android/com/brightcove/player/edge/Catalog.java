// Stand-in for the Brightcove player SDK's Catalog (com.brightcove.player.edge), the client of
// Brightcove's video service, which can't be had here. It answers every look-up of a non-empty id
// with a video of that id, on the main thread as the real one does; an empty id is an error.
package com.brightcove.player.edge;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.model.Video;

public class Catalog {

    public Catalog(EventEmitter eventEmitter, String accountId, String policyKey) {
    }

    public void findVideoByID(final String videoId, final VideoListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(videoId)) {
                    listener.onError("no video id");
                } else {
                    listener.onVideo(new Video(videoId));
                }
            }
        });
    }
}

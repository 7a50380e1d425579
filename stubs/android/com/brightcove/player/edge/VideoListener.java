// Stand-in for the Brightcove player SDK's VideoListener (com.brightcove.player.edge), which is
// not available here: receives the answer of a Catalog look-up.
package com.brightcove.player.edge;

import com.brightcove.player.model.Video;

public interface VideoListener {

    void onVideo(Video video);

    void onError(String error);
}

// Stand-in for the Brightcove player SDK's video model (com.brightcove.player.model.Video), which
// is not available here: a video the catalogue found, known by its id.
package com.brightcove.player.model;

public class Video {

    private final String id;

    public Video(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}

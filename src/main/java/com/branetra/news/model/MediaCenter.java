/*
 * Holds a media center page: the two lists travel in a Bundle when parcelled, and the strings are
 * written as they are. The getters return the stored list, or a fresh empty one that is not kept
 * when none is stored. Items added to that empty list are therefore lost. addGalleries and
 * addVideos create the stored list on first use and append in call order.
 */
package com.branetra.news.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the media center: galleries and videos, and the file name of the next page in
 * nextResultURL (none on the last page).
 */
public class MediaCenter implements Parcelable {

    public static final Parcelable.Creator<MediaCenter> CREATOR = new Parcelable.Creator<MediaCenter>() {
        public MediaCenter createFromParcel(Parcel in) {
            return new MediaCenter(in);
        }

        public MediaCenter[] newArray(int size) {
            return new MediaCenter[size];
        }
    };

    ArrayList<Gallery> galleries;
    ArrayList<Video> videos;
    String nextResultURL;
    String localPath;

    public MediaCenter() {

    }

    public MediaCenter(Parcel in) {
        // The class's loader lets the Bundle rebuild the Gallery and Video items inside it.
        Bundle b = in.readBundle(MediaCenter.class.getClassLoader());
        galleries = b.getParcelableArrayList("galleries");
        videos = b.getParcelableArrayList("videos");
        // Read order must match writeToParcel: bundle, nextResultURL, then localPath.
        nextResultURL = in.readString();
        localPath = in.readString();
    }

    public ArrayList<Gallery> getGalleries() {
        return galleries == null ? new ArrayList<Gallery>() : galleries;
    }

    public void addGalleries(List<Gallery> more) {
        if (galleries == null) {
            galleries = new ArrayList<Gallery>();
        }
        if (more != null) {
            // Duplicates are kept, so adding the same page twice lists its items twice.
            galleries.addAll(more);
        }
    }

    public ArrayList<Video> getVideos() {
        return videos == null ? new ArrayList<Video>() : videos;
    }

    public void addVideos(List<Video> more) {
        if (videos == null) {
            videos = new ArrayList<Video>();
        }
        if (more != null) {
            videos.addAll(more);
        }
    }

    /**
     * The first video with the given id, or null.
     */
    public Video findVideoById(String videoId) {
        for (Video video : getVideos()) {
            // TextUtils.equals lets a null id match the first video whose id is null.
            if (TextUtils.equals(video.getVideoId(), videoId)) {
                return video;
            }
        }
        return null;
    }

    public String getNextResultURL() {
        return nextResultURL;
    }

    public void setNextResultURL(String nextResultURL) {
        this.nextResultURL = nextResultURL;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle b = new Bundle();
        b.putParcelableArrayList("galleries", galleries);
        b.putParcelableArrayList("videos", videos);
        dest.writeBundle(b);
        dest.writeString(nextResultURL);
        dest.writeString(localPath);
    }
}

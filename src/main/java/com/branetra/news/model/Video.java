/*
 * Describes one video of an article as a MediaItem and carries it through a Parcel. Its title
 * comes from name, with null turned into an empty string, and isTypeOf is true only for
 * TYPE_VIDEO. The Parcel constructor and writeToParcel handle the five strings and then the
 * inherited position, in one fixed order.
 */
package com.branetra.news.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Video media item (type 1). videoId is the id of the video at the player service, imageURL its
 * still picture, videoURL the stream that the HTML5 player plays.
 */
public class Video extends MediaItem {

    public static final Parcelable.Creator<Video> CREATOR = new Parcelable.Creator<Video>() {
        public Video createFromParcel(Parcel in) {
            return new Video(in);
        }

        public Video[] newArray(int size) {
            return new Video[size];
        }
    };

    String videoId;
    String name;
    String imageURL;
    String issueSourceCreated;
    String videoURL;

    public Video() {

    }

    public Video(Parcel in) {
        videoId = in.readString();
        name = in.readString();
        imageURL = in.readString();
        issueSourceCreated = in.readString();
        videoURL = in.readString();
        // position is inherited from MediaItem. writeToParcel writes it last, so it is read last
        // here.
        position = in.readInt();
    }

    public String getVideoId() {
        return videoId;
    }

    public String getName() {
        // Gives "" when name is missing, so getTitle never returns null.
        return name == null ? "" : name;
    }

    @Override
    public String getImageUrl() {
        // Returns the raw field, which may be null, unlike getName.
        return imageURL;
    }

    @Override
    public String getTitle() {
        return getName();
    }

    @Override
    public boolean isTypeOf(int type) {
        return type == TYPE_VIDEO;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(videoId);
        dest.writeString(name);
        dest.writeString(imageURL);
        dest.writeString(issueSourceCreated);
        dest.writeString(videoURL);
        dest.writeInt(position);
    }
}

/*
 * Holds a gallery of images that Gson fills from JSON and Android passes as a Parcelable. As a
 * MediaItem it reports the gallery type, uses its headline as title and uses its first image as
 * image URL. Images are added through addImage, which keeps numberOfImages in step with the list.
 */
package com.branetra.news.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Gallery extends MediaItem {

    public static final Parcelable.Creator<Gallery> CREATOR = new Parcelable.Creator<Gallery>() {
        public Gallery createFromParcel(Parcel in) {
            return new Gallery(in);
        }

        public Gallery[] newArray(int size) {
            return new Gallery[size];
        }
    };

    /**
     * Goes up by one with each addImage call and is parceled separately from the list.
     */
    int numberOfImages;

    @SerializedName("images")
    ArrayList<Image> images;

    long id;

    String galleryNodeId;
    String issueSourceCreated;
    String title;
    String locationName;
    @SerializedName("headline")
    String headline;
    String imageURL;
    String galleryURL;

    String localPath;

    /**
     * Returns a fresh empty list when there are none, so adding to it does not change the gallery;
     * addImage does.
     */
    public ArrayList<Image> getImages() {
        return images == null ? new ArrayList<Image>() : images;
    }

    public Gallery() {

    }

    /**
     * Reads the image bundle first and then the scalars, mirroring writeToParcel. position is
     * inherited, and galleryNodeId is not in the parcel.
     */
    public Gallery(Parcel in) {

        Bundle b = in.readBundle(Gallery.class.getClassLoader());
        images = b.getParcelableArrayList("images");
        numberOfImages = in.readInt();

        headline = in.readString();
        title = in.readString();

        locationName = in.readString();
        imageURL = in.readString();
        galleryURL = in.readString();
        issueSourceCreated = in.readString();
        localPath = in.readString();
        id = in.readLong();
        position = in.readInt();
    }

    public void addImage(Image image) {

        if (images == null) {
            images = new ArrayList<Image>();
        }

        images.add(image);
        numberOfImages++;
    }

    /**
     * Creates the list on first use. index must lie between 0 and the current size, or ArrayList
     * throws before the count changes.
     */
    public void addImage(int index, Image image) {

        if (images == null) {
            images = new ArrayList<Image>();
        }
        images.add(index, image);
        numberOfImages++;
    }

    public String getHeadline() {
        return headline == null ? "" : headline;
    }

    /**
     * Gives the first image's aliasSource, which may itself be null, or the empty string when
     * there are no images.
     */
    public String getFirstImageUrl() {
        return images == null || images.isEmpty() ? "" : images.get(0).aliasSource;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public int getPosition() {
        return position;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        Bundle b = new Bundle();
        b.putParcelableArrayList("images", images);
        dest.writeBundle(b);
        dest.writeInt(numberOfImages);
        dest.writeString(headline);
        dest.writeString(title);
        dest.writeString(locationName);
        dest.writeString(imageURL);
        dest.writeString(galleryURL);
        dest.writeString(issueSourceCreated);
        dest.writeString(localPath);
        dest.writeLong(this.id);
        dest.writeInt(position);

    }

    @Override
    public String getImageUrl() {
        return getFirstImageUrl();
    }

    @Override
    public String getTitle() {
        return getHeadline();
    }

    public String getGalleryNodeId() {
        return galleryNodeId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean isTypeOf(int type) {
        return type == TYPE_GALLERY;
    }

}

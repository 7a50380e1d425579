/*
 * Models one recommendation item that Gson reads from JSON, with the keys "img" and "objectid"
 * mapped to image and nodeId. Android passes it between components as a Parcelable that holds all
 * eight string fields.
 */
package com.branetra.news.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class PlistaRecommendation implements Parcelable {

    public static final Parcelable.Creator<PlistaRecommendation> CREATOR = new Parcelable.Creator<PlistaRecommendation>() {
        public PlistaRecommendation createFromParcel(Parcel source) {
            return new PlistaRecommendation(source);
        }

        public PlistaRecommendation[] newArray(int size) {
            return new PlistaRecommendation[size];
        }
    };

    String url;
    String status;
    String title;
    String text;
    @SerializedName("img")
    String image;
    @SerializedName("objectid")
    String nodeId;
    String type;
    String kicker;

    /**
     * Any type other than "pet", null included, counts as an article.
     */
    public boolean isArticle () {
        return !"pet".equals(type);
    }

    public PlistaRecommendation() {

    }

    /**
     * Reads the eight strings in exactly the order writeToParcel writes them, so both sides must
     * change together.
     */
    public PlistaRecommendation(Parcel parcel) {

        url = parcel.readString();
        status = parcel.readString();
        title = parcel.readString();
        text = parcel.readString();
        image = parcel.readString();
        nodeId = parcel.readString();
        type = parcel.readString();
        kicker = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(url);
        dest.writeString(status);
        dest.writeString(title);
        dest.writeString(text);
        dest.writeString(image);
        dest.writeString(nodeId);
        dest.writeString(type);
        dest.writeString(kicker);
    }

    public String getUrl() {
        return url;
    }

    public String getStatus() {
        return status;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getImage() {
        return image;
    }

    /**
     * Removes every occurrence of a fixed marker from the stored id before returning it. A null
     * nodeId throws.
     */
    public String getNodeId() {
        return nodeId.replace("pu1ar", "");
    }

    public String getType() {
        return type;
    }

    public String getKicker() {
        return kicker;
    }

}

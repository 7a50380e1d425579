/*
 * Holds one push channel, read by Gson from JSON and passed between Android components as a
 * Parcelable. Gson fills the four fields by their @SerializedName keys. The Parcel constructor and
 * writeToParcel carry the same fields in the same order, with the booleans stored as the ints 1 or
 * 0.
 */
package com.branetra.news.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A push channel: title is shown to the user, name (pushCategoryName) is the channel at the push
 * server. Serialised under the keys of R.string.pushRessorts, which GlobalSettings reads back.
 */
public class PushCategory implements Parcelable {

    public static final Parcelable.Creator<PushCategory> CREATOR = new Parcelable.Creator<PushCategory>() {
        public PushCategory createFromParcel(Parcel in) {
            return new PushCategory(in);
        }

        public PushCategory[] newArray(int size) {
            return new PushCategory[size];
        }
    };

    @SerializedName("pushCategoryName")
    String name;
    @SerializedName("title")
    String title;
    @SerializedName("enabled")
    boolean enabled;
    /**
     * Stored under the JSON key "default", which is a Java keyword and cannot be used as a field
     * name.
     */
    @SerializedName("default")
    boolean defaultActive;

    /**
     * Sets only the title, so name stays null and both flags stay false until their setters are
     * called.
     */
    public PushCategory(String title) {
        this.title = title;
    }

    /**
     * Reads in exactly the order writeToParcel writes: name, title, enabled, defaultActive. Any
     * int other than 1 reads as false.
     */
    public PushCategory(Parcel in) {
        name = in.readString();
        title = in.readString();
        enabled = in.readInt() == 1;
        defaultActive = in.readInt() == 1;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isDefaultActive() {
        return defaultActive;
    }

    public void setDefaultActive(boolean defaultActive) {
        this.defaultActive = defaultActive;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(title);
        dest.writeInt(enabled ? 1 : 0);
        dest.writeInt(defaultActive ? 1 : 0);
    }
}

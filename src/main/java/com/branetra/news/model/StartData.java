/*
 * Holds everything the start page is built from and carries it through a Parcel. All five content
 * fields travel inside one Bundle, keyed by name, and localPath is written after it as a plain
 * string, so reader and writer must keep that order. The list getters turn a null list into an
 * empty one, while getTopTeasers and getBreakingNews may return null.
 */
package com.branetra.news.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * The start page: ressort tiles, the user's topics, the top teasers, a breaking news item and,
 * for the list start page, sections. localPath is the cache file it was read from.
 */
public class StartData implements Parcelable {

    public static final Parcelable.Creator<StartData> CREATOR = new Parcelable.Creator<StartData>() {
        public StartData createFromParcel(Parcel in) {
            return new StartData(in);
        }

        public StartData[] newArray(int size) {
            return new StartData[size];
        }
    };

    ArrayList<Ressort> ressorts;
    ArrayList<Ressort> topics;
    ArrayList<Section> sections;
    Ressort topTeasers;
    BreakingNews breakingNews;
    String localPath;

    public StartData() {

    }

    public StartData(Parcel in) {
        // The class loader lets the Bundle rebuild the Ressort, Section and BreakingNews objects.
        // The Bundle is read before localPath because writeToParcel writes it first.
        Bundle b = in.readBundle(StartData.class.getClassLoader());
        ressorts = b.getParcelableArrayList("ressorts");
        topics = b.getParcelableArrayList("topics");
        sections = b.getParcelableArrayList("sections");
        topTeasers = b.getParcelable("topTeasers");
        breakingNews = b.getParcelable("breakingNews");
        localPath = in.readString();
    }

    public List<Ressort> getRessorts() {
        // When the field is null, a new empty list is returned and additions to it are lost.
        // Otherwise the field itself is returned, so changes to it stay in this object.
        return ressorts == null ? new ArrayList<Ressort>() : ressorts;
    }

    public List<Ressort> getTopics() {
        return topics == null ? new ArrayList<Ressort>() : topics;
    }

    public List<Section> getSections() {
        return sections == null ? new ArrayList<Section>() : sections;
    }

    public Ressort getTopTeasers() {
        return topTeasers;
    }

    public BreakingNews getBreakingNews() {
        return breakingNews;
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
        b.putParcelableArrayList("ressorts", ressorts);
        b.putParcelableArrayList("topics", topics);
        b.putParcelableArrayList("sections", sections);
        b.putParcelable("topTeasers", topTeasers);
        b.putParcelable("breakingNews", breakingNews);
        dest.writeBundle(b);
        // Written after the Bundle, matching where the Parcel constructor reads it.
        dest.writeString(localPath);
    }
}

/*
 * Holds a titled group of ressorts for the start page and carries it through a Parcel. The title
 * is written as a plain string and the ressort list inside a Bundle, so the reader must take the
 * string first and then the Bundle.
 */
package com.branetra.news.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A block of the list start page; the first section's first ressort holds the top teasers.
 */
public class Section implements Parcelable {

    public static final Parcelable.Creator<Section> CREATOR = new Parcelable.Creator<Section>() {
        public Section createFromParcel(Parcel in) {
            return new Section(in);
        }

        public Section[] newArray(int size) {
            return new Section[size];
        }
    };

    String title;
    ArrayList<Ressort> ressorts;

    public Section() {

    }

    public Section(Parcel in) {
        title = in.readString();
        // Passing Section's class loader lets the Bundle rebuild the Ressort objects it holds.
        Bundle b = in.readBundle(Section.class.getClassLoader());
        ressorts = b.getParcelableArrayList("ressorts");
    }

    public List<Ressort> getRessorts() {
        // A null list gives a new empty list each time, so anything added to that list is not
        // kept.
        return ressorts == null ? new ArrayList<Ressort>() : ressorts;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        Bundle b = new Bundle();
        b.putParcelableArrayList("ressorts", ressorts);
        dest.writeBundle(b);
    }
}

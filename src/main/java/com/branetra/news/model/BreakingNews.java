package com.branetra.news.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The breaking news line above the top teasers. articleHeadline1 is its headline and also the key
 * under which the app remembers it was opened; articleURL the article it leads to.
 */
public class BreakingNews implements Parcelable {

    public static final Parcelable.Creator<BreakingNews> CREATOR = new Parcelable.Creator<BreakingNews>() {
        public BreakingNews createFromParcel(Parcel in) {
            return new BreakingNews(in);
        }

        public BreakingNews[] newArray(int size) {
            return new BreakingNews[size];
        }
    };

    String subTitle;
    String articleHeadline1;
    String articleURL;

    public BreakingNews() {

    }

    public BreakingNews(Parcel in) {
        subTitle = in.readString();
        articleHeadline1 = in.readString();
        articleURL = in.readString();
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getArticleHeadline1() {
        return articleHeadline1;
    }

    public String getArticleURL() {
        return articleURL;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(subTitle);
        dest.writeString(articleHeadline1);
        dest.writeString(articleURL);
    }
}

package com.branetra.news.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One picture of an article or gallery. aliasSource is the picture in the normal size,
 * largeImageURL the same picture for big screens and full screen, uri its address at the source.
 */
public class Image implements Parcelable {

    public static final Parcelable.Creator<Image> CREATOR = new Parcelable.Creator<Image>() {
        public Image createFromParcel(Parcel in) {
            return new Image(in);
        }

        public Image[] newArray(int size) {
            return new Image[size];
        }
    };

    String aliasSource;
    String largeImageURL;
    String uri;
    String caption;
    String copyright;

    public Image() {

    }

    public Image(Parcel in) {
        aliasSource = in.readString();
        largeImageURL = in.readString();
        uri = in.readString();
        caption = in.readString();
        copyright = in.readString();
    }

    public String getAliasSource() {
        return aliasSource;
    }

    public String getLargeImageUrl() {
        return largeImageURL;
    }

    /**
     * Never null, so it can go straight into Html.fromHtml.
     */
    public String getCaption() {
        return caption == null ? "" : caption;
    }

    public String getCopyright() {
        return copyright;
    }

    /**
     * The large picture on screens of tablet width (600 dp and more), else the normal one; uri
     * when neither is given.
     */
    public String getImageUrl(Context context) {
        if (context != null && !TextUtils.isEmpty(largeImageURL)
                && context.getResources().getConfiguration().smallestScreenWidthDp >= 600) {
            return largeImageURL;
        }
        if (!TextUtils.isEmpty(aliasSource)) {
            return aliasSource;
        }
        return TextUtils.isEmpty(largeImageURL) ? uri : largeImageURL;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(aliasSource);
        dest.writeString(largeImageURL);
        dest.writeString(uri);
        dest.writeString(caption);
        dest.writeString(copyright);
    }
}

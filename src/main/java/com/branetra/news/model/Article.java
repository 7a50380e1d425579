/*
 * Models a news article that Gson fills from JSON and that Android passes between components as a
 * Parcelable. Display getters return whitespace-collapsed text, optionally upper-cased, and cache
 * it in the formatted* fields on first use. The node id and the JSON file name are derived from
 * each other: getArticleNodeId strips the "article_" and ".json" parts from articleURL,
 * getArticleJsonURL adds them back, and getCompleteURLToJSON puts the server URI in front and
 * caches the result. Timestamps are kept as strings, parsed with Joda-Time when asked for, and
 * formatted in the Europe/Berlin zone. Equality and hashing both go through the derived node id.
 */
package com.branetra.news.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.branetra.news.CustomApplication;
import com.branetra.news.utils.CommonUriUtils;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class Article implements Parcelable {

    /**
     * Timestamps with milliseconds; those without fail here and fall through to OLD_FMT.
     */
    private static final DateTimeFormatter FMT = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    /**
     * Both patterns end with a zone offset (Z), so a string without an offset fails both and
     * parses to null.
     */
    private static final DateTimeFormatter OLD_FMT = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ");

    /**
     * Rebuilds an Article through the Parcel constructor, which must read the fields in exactly
     * the order writeToParcel writes them.
     */
    public static final Parcelable.Creator<Article> CREATOR = new Parcelable.Creator<Article>() {
        public Article createFromParcel(Parcel in) {
            return new Article(in);
        }

        public Article[] newArray(int size) {
            return new Article[size];
        }
    };

    @SerializedName("title")
    String title;

    /**
     * Caches filled by the getFormatted* methods, where null means not yet computed. They are not
     * parceled, so a copy from a parcel computes them again.
     */
    String formattedTitle;
    String formattedSubTitle;
    String formattedSubTitleUpperCase;
    String ressortTitle;
    String formattedRessortTitle;
    String formattedRessortTitleUpperCase;

    String firstHeadline;
    String secondHeadline;
    @SerializedName("subTitle")
    String subTitle;
    @SerializedName("locationName")
    String locationName;
    @SerializedName("articleImage")
    String articleImage;
    @SerializedName("teaserText")
    String teaserText;
    String articleURL;
    String articleNodeId;
    String completeURLToJSON;
    String flipImageURL;
    String imageURL;
    String thumbnailURL;
    String content;
    String localPath;

    String sourceCreated;
    String sourceUpdated;

    String author;

    int index;

    @SerializedName("galleries")
    ArrayList<Gallery> galleries;

    ArrayList<String> ressorts;
    ArrayList<Video> videos;

    Image leadingImage;

    boolean favourite;
    boolean infoArticle;

    public String getArticleImage() {
        return articleImage;
    }

    /**
     * Trims, then replaces each run of whitespace (newlines included) with one space. A null input
     * gives the empty string. Example: "  Top\n  story " gives "Top story", or "TOP STORY" with
     * upperCase set (default locale).
     */
    private String getFormatted(String text, boolean upperCase) {

        if (text == null) {
            return "";
        } else {
            text = text.trim().replaceAll("\\s+|\\n", " ");
            return upperCase ? text.toUpperCase() : text;
        }

    }

    /**
     * The value is computed once and stored. The cache is never cleared, so a later setTitle does
     * not change what this returns.
     */
    public String getFormattedTitle() {
        String formattedTitle = this.formattedTitle;
        if (formattedTitle == null) {
            formattedTitle = getFormatted(title, false);
            this.formattedTitle = formattedTitle;
        }
        return formattedTitle;
    }

    public void setThumbnailURL(String thumbnailURL) {
        this.thumbnailURL = thumbnailURL;
    }

    public String getThumbnailURL() {
        return thumbnailURL;
    }

    public String getTitle() {
        return title == null ? "" : title;
    }

    public String getAuthor() {
        return author;
    }

    public void setArticleNodeId(String articleNodeId) {
        this.articleNodeId = articleNodeId;
    }

    public Article setAuthor(String author) {
        this.author = author;
        return this;
    }

    public String getPlainTitle() {
        return title == null ? "" : title;
    }

    public Article setTitle(String title) {
        this.title = title;
        return this;
    }

    public Article setSubTitle(String subTitle) {
        this.subTitle = subTitle;
        return this;
    }

    /**
     * Keeps separate caches for the upper-case and mixed-case forms, so each form is computed at
     * most once per instance.
     */
    public String getFormattedSubTitle(boolean upperCase) {
        if (upperCase) {
            String formattedSubTitleUpperCase = this.formattedSubTitleUpperCase;
            if (formattedSubTitleUpperCase == null) {
                formattedSubTitleUpperCase = getFormatted(subTitle, true);
                this.formattedSubTitleUpperCase = formattedSubTitleUpperCase;
            }
            return formattedSubTitleUpperCase;

        } else {
            String formattedSubTitle = this.formattedSubTitle;
            if (formattedSubTitle == null) {
                formattedSubTitle = getFormatted(subTitle, false);
                this.formattedSubTitle = formattedSubTitle;
            }
            return formattedSubTitle;
        }
    }

    public String getSubTitle() {
        return subTitle == null ? "" : subTitle;
    }

    public String getFormattedRessortTitle(boolean upperCase) {
        if (upperCase) {
            String formattedRessortTitleUpperCase = this.formattedRessortTitleUpperCase;
            if (formattedRessortTitleUpperCase == null) {
                formattedRessortTitleUpperCase = getFormatted(ressortTitle, true);
                this.formattedRessortTitleUpperCase = formattedRessortTitleUpperCase;
            }
            return formattedRessortTitleUpperCase;
        } else {
            String formattedRessortTitle = this.formattedRessortTitle;
            if (formattedRessortTitle == null) {
                formattedRessortTitle = getFormatted(ressortTitle, false);
                this.formattedRessortTitle = formattedRessortTitle;
            }
            return formattedRessortTitle;
        }
    }

    public String getPlainRessortTitle() {
        return ressortTitle == null ? "" : ressortTitle;
    }

    /**
     * Looks only at the first ressort entry and returns the segment after its last "|||"
     * separator. An entry without a separator is returned whole. Example: "news|||local" gives
     * "local".
     */
    public String getFirstRessortName () {

        if (ressorts == null || ressorts.isEmpty()) {
            return "";
        } else {
            String[] parts = ressorts.get(0).split("\\|\\|\\|");
            return parts[parts.length - 1];
        }

    }

    public Article setLocationName(String locationName) {
        this.locationName = locationName;
        return this;
    }

    public Article setArticleImage(String articleImage) {
        this.articleImage = articleImage;
        return this;
    }

    /**
     * Falls back to flipImageURL when imageURL is null or empty, so the result can still be null.
     */
    public String getImageURL() {
        return TextUtils.isEmpty(imageURL) ? flipImageURL : imageURL;
    }

    public Article setTeaserText(String teaserText) {
        this.teaserText = teaserText;
        return this;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    public String getTeaserText() {
        return teaserText == null ? "" : teaserText;
    }

    public Article setArticleURL(String articleURL) {
        this.articleURL = articleURL;
        return this;
    }

    public void setGalleries(ArrayList<Gallery> galleries) {
        this.galleries = galleries;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Turns the stored URL into a JSON file name. A value that already ends in ".json" passes
     * through unchanged, and any other value is wrapped, so "123" becomes "article_123.json".
     * getShareUrl returns the raw value instead.
     */
    public String getArticleURL() {

        if(articleURL == null) {
            return null;
        } else {
            return articleURL.endsWith(".json") ? articleURL : "article_" + articleURL + ".json";

        }

    }

    public String getShareUrl () {
        return articleURL;
    }

    public boolean isFavourite() {
        return favourite;
    }

    public void setIsFavourite(boolean favourite) {
        this.favourite = favourite;
    }

    /**
     * Worked out from articleNodeId on every call: true when the id is non-empty and any of the
     * five info node-id constants contains it. The infoArticle field is not read.
     */
    public boolean isInfoArticle() {
        return !TextUtils.isEmpty(articleNodeId) &&
                (CustomApplication.NODE_ID_INFO_ABOUT.contains(articleNodeId) ||
                CustomApplication.NODE_ID_INFO_HELP.contains(articleNodeId) ||
                CustomApplication.NODE_ID_INFO_DATA_PRIVACY.contains(articleNodeId) ||
                CustomApplication.NODE_ID_INFO_AGB.contains(articleNodeId) ||
                CustomApplication.NODE_ID_INFO_IMPRESS.contains(articleNodeId));
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getLocalPath() {
        return localPath;
    }

    public String getFlipImageURL() {
        return flipImageURL;
    }

    public String getFirstHeadline() {
        return firstHeadline;
    }

    public String getSecondHeadline() {
        return secondHeadline;
    }

    public String getLocationName() {
        return locationName;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getSourceCreatedString() {
        return sourceCreated;
    }

    public String getSourceUpdatedString() {
        return sourceUpdated;
    }

    /**
     * Returns null when the stored string is empty or matches neither format.
     */
    public DateTime getSourceCreatedDateTime() {
        return getDateTimeFromString(getSourceCreatedString());
    }

    public DateTime getSourceUpdatedDateTime() {
        return getDateTimeFromString(getSourceUpdatedString());
    }

    /**
     * @return string representation of sourceCreated with a formatter specified by pattern
     */
    public String getSourceCreatedWithPattern (String pattern) {

        // A missing or unparsable timestamp gives null here rather than a formatted string.
        DateTime dateTime = getSourceCreatedDateTime();
        if (dateTime != null) {
            return getDateStringWithPattern(dateTime, pattern);
        } else {
            return null;
        }

    }

    public String getSourceUpdatedWithPattern (String pattern) {

        DateTime dateTime = getSourceUpdatedDateTime();
        if (dateTime != null) {
            return getDateStringWithPattern(dateTime, pattern);
        } else {
            return null;
        }
    }

    /**
     * Tries the millisecond pattern first and the second-precision pattern only after any
     * exception. If both fail it returns null instead of throwing, so callers must handle null.
     */
    private DateTime getDateTimeFromString(String dateTimeString) {

        if (TextUtils.isEmpty(dateTimeString)) {
            return null;
        } else {
            DateTime dateTime;
            try             {
                dateTime = FMT.parseDateTime(dateTimeString);
            } catch (Exception e) {
                try {
                    dateTime = OLD_FMT.parseDateTime(dateTimeString);
                } catch (Exception x) {
                    return null;
                }
            }

            return dateTime;
        }
    }

    /**
     * The time is shifted to the Europe/Berlin zone before formatting, whatever offset it was
     * parsed with. An empty or invalid pattern gives null.
     */
    private String getDateStringWithPattern(DateTime dateTime, String pattern) {

        if (TextUtils.isEmpty(pattern)) {
            return null;
        } else {
            try {
                return dateTime.toString(DateTimeFormat.forPattern(pattern).withZone(DateTimeZone.forID("Europe/Berlin")));
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * Without a stored id, every "article_" and ".json" is removed from articleURL, so
     * "article_123.json" gives "123". If both the id and the URL are empty, the result is the
     * empty string.
     */
    public String getArticleNodeId () {

        // nodeId stored from JSON? -> no calculations to be made
        if (TextUtils.isEmpty(articleNodeId)) {
            if (TextUtils.isEmpty(articleURL)) {
                return "";
            } else {
                return articleURL.replaceAll("article_", "").replaceAll(".json", "");
            }
        } else return articleNodeId;
    }

    /**
     * Returns a new empty list when there are none, so adding to that list does not change the
     * article; setGalleries does.
     */
    public ArrayList<Gallery> getGalleries() {
        return galleries == null ? new ArrayList<Gallery>() : galleries;
    }

    public ArrayList<Video> getVideos() {
        return videos == null ? new ArrayList<Video>() : videos;
    }

    public void setVideos(ArrayList<Video> videos){
        this.videos = videos;
    }

    public boolean hasGalleries () {
        return galleries != null && !galleries.isEmpty();
    }

    public boolean hasVideos () {
        return videos != null && !videos.isEmpty();
    }

    /**
     * True only when there is no leading image with an aliasSource or uri, no flipImageURL and no
     * gallery. imageURL is not considered.
     */
    public boolean hasNoImage() {
        return !((leadingImage != null && (!TextUtils.isEmpty(leadingImage.aliasSource) || !TextUtils.isEmpty(leadingImage.uri))) || !TextUtils.isEmpty(flipImageURL)) &&
                (galleries == null || galleries.size() == 0);
    }

    public boolean hasLeadingImage() {
        return leadingImage != null;
    }

    public Image getLeadingImage() {
        return leadingImage;
    }

    /**
     * An articleURL ending in ".json" wins. Otherwise the name is built from the node id and is
     * null when the URL and the id are both empty. Side effect: if the URL does not end in ".json"
     * and no id is stored, the URL is saved as articleNodeId, so "123" gives "article_123.json"
     * and leaves articleNodeId as "123".
     */
    public String getArticleJsonURL () {

        if(TextUtils.isEmpty(articleURL)) {
            if(TextUtils.isEmpty(articleNodeId)) {
                return null;
            } else return "article_" + articleNodeId + ".json";
        } else {
            if(articleURL.endsWith(".json")) {
                return articleURL;
            } else {
                if (TextUtils.isEmpty(articleNodeId)) articleNodeId = articleURL;
                return "article_" + articleNodeId + ".json";
            }
        }
    }

    /**
     * Computed once and cached in completeURLToJSON, which is also parceled. Without a node id the
     * raw articleURL is used. Otherwise the result is the CommonUriUtils server URI, then
     * "/articles/", then the JSON file name.
     */
    public String getCompleteURLToJSON() {

        if(TextUtils.isEmpty(completeURLToJSON)) {

            if(TextUtils.isEmpty(articleNodeId)) {
                completeURLToJSON = articleURL;
            } else {
                String articleJson = getArticleJsonURL();
                if(TextUtils.isEmpty(articleJson)) {
                    completeURLToJSON = null;
                } else completeURLToJSON = CommonUriUtils.getS3ServerURI() + "/articles/" + articleJson;
            }

        }

        return completeURLToJSON;

    }

    /**
     * Needs a non-null articleURL. True when the URL ends in none of "cachefile", "json" or
     * "html".
     */
    public boolean hasFavouritesURL () {

        return !articleURL.endsWith("cachefile") && !articleURL.endsWith("json") && !articleURL.endsWith("html");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Article() {

    }

    /**
     * Reads in exactly the order writeToParcel writes. Reordering, or adding a field on one side
     * only, shifts every later value. Videos, ressortTitle and the formatted caches are not in the
     * parcel and come back null.
     */
    public Article(Parcel in) {
        title = in.readString();
        subTitle = in.readString();
        firstHeadline = in.readString();
        secondHeadline = in.readString();
        locationName = in.readString();
        articleImage = in.readString();
        teaserText = in.readString();
        articleURL = in.readString();
        localPath = in.readString();
        articleNodeId = in.readString();
        completeURLToJSON = in.readString();
        imageURL = in.readString();
        flipImageURL = in.readString();
        content = in.readString();
        index = in.readInt();
        sourceCreated = in.readString();
        sourceUpdated = in.readString();
        author = in.readString();
        // The lists and the leading image travel in a Bundle read with this class's loader, so
        // their Parcelable classes can be resolved.
        Bundle b = in.readBundle(Article.class.getClassLoader());
        galleries = b.getParcelableArrayList("galleries");
        ressorts = b.getStringArrayList("ressorts");
        leadingImage = b.getParcelable("leadingImage");
        // The array needs length two to match the two flags writeToParcel writes, because
        // readBooleanArray expects the same length.
        boolean[] bArr = new boolean[2];
        in.readBooleanArray(bArr);
        favourite = bArr[0];
        infoArticle = bArr[1];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(subTitle);
        dest.writeString(firstHeadline);
        dest.writeString(secondHeadline);
        dest.writeString(locationName);
        dest.writeString(articleImage);
        dest.writeString(teaserText);
        dest.writeString(articleURL);
        dest.writeString(localPath);
        dest.writeString(articleNodeId);
        dest.writeString(completeURLToJSON);
        dest.writeString(imageURL);
        dest.writeString(flipImageURL);
        dest.writeString(content);
        dest.writeInt(index);
        dest.writeString(sourceCreated);
        dest.writeString(sourceUpdated);
        dest.writeString(author);
        Bundle b = new Bundle();
        b.putParcelableArrayList("galleries", galleries);
        b.putStringArrayList("ressorts", ressorts);
        b.putParcelable("leadingImage", leadingImage);
        dest.writeBundle(b);
        dest.writeBooleanArray(new boolean[]{favourite, infoArticle});
    }

    /**
     * Both sides go through getArticleNodeId, which may derive the id from the URL. Articles
     * without any id are never equal to another instance, only to themselves.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;

        if ((obj == null) || (obj.getClass() != this.getClass()))
            return false;

        Article article = (Article) obj;
        return TextUtils.isEmpty(getArticleNodeId()) ? false : getArticleNodeId().equals(article.getArticleNodeId());
    }

    @Override
    public int hashCode() {
        // Agrees with equals because both use getArticleNodeId. An article without any id hashes
        // like the empty string.
        return getArticleNodeId().hashCode();
    }

}

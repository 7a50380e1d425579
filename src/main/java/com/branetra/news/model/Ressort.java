/*
 * Models one ressort: a titled collection of articles that can also stand for a search topic, an
 * add-more tile or an action tile. It moves between Android components as a Parcelable and is read
 * through Gson. Formatted titles and search names are built lazily and cached in fields that are
 * not parcelled. writeToParcel and the private Parcel constructor must handle the same fields in
 * the same order, so a new field has to be added to both. The nested TypeAdapter turns the JSON
 * form of intentToCast, either a plain string or an object naming a component class, into one
 * intent URI string.
 */
package com.branetra.news.model;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.branetra.news.CustomApplication;
import com.branetra.news.utils.MiscUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A ressort is a collection of article-entries.
 */
public class Ressort implements Parcelable {
	/**
	 * Matched against ressortPath by isSpecialRessort.
	 */
	public static final String SPECIAL_PATH = "specialressort";

    String title;
	String ressortURL;
    String ressortPath;
    boolean activeRessort;
    int ressortPosition;
    String ressortTitle;
    String ressortImage;
    /**
     * Stays null until setArticles, addArticle or addArticles runs; getArticles hides the null
     * from callers.
     */
    ArrayList<Article> articles;
    boolean topic;
    boolean showTopic;
    String searchItem;
    String searchImage;
    String firstArticleHeadline1;
    String nextResultURL;
    boolean addMoreTile;
    boolean actionTile;
    String actionUrl;       // ACTION TILE
    boolean actionIntent;   // ACTION TILE
    /**
     * When Gson reads this field it goes through IntentToCastAdapter, so the JSON may hold a plain
     * string or an object with a component class.
     */
    @JsonAdapter(Ressort.IntentToCastAdapter.class)
    String intentToCast; // ACTION TILE
    boolean actionWebrequest;// ACTION TILE

    int actionBackgroundId; // if a ressort is an action-tile, just set this ID to use a specific background

    String backgroundImageURL;
    String backgroundColor;
    boolean optional;
    String localPath;
    /**
     * Defaults to true and travels through the parcel, so an unparcelled copy keeps the value the
     * sender had.
     */
    boolean offline = true;    

    /**
     * The flags set here already default to false; every other field keeps its Java default.
     */
    public Ressort() {
        actionTile = false;
        addMoreTile = false;
    }

    // sets link, title and image of ressort
    public Ressort(String ressortTitle, String ressortURL, String ressortImage) {
        super();
        this.ressortTitle = ressortTitle;
        this.ressortURL = ressortURL;
        this.ressortImage = ressortImage;
    }
    
    /**
     * The path set here is what equals and isSpecialRessort compare.
     */
    public Ressort(String ressortTitle, String ressortURL, String ressortImage, String path) {
        super();
        this.ressortTitle = ressortTitle;
        this.ressortURL = ressortURL;
        this.ressortImage = ressortImage;
        ressortPath = path;
    }

    public String getRessortURL() {
        return ressortURL;
    }

    public void setRessortURL(String ressortURL) {
        this.ressortURL = ressortURL;
    }

    public String getRessortPath() {
        return ressortPath;
    }

    public void setRessortPath(String ressortPath) {
        this.ressortPath = ressortPath;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    // return the trimmed, upper-cased version of the ressort-title
    public String getFormattedRessortTitle() {

        // A null title formats to "", which is non-null and so is cached for good as well.
        if (formattedTitle == null) {

            // the formatted title is cached; later changes of the ressort title are not reflected
            formattedTitle = getFormatted(ressortTitle);
        }
        return formattedTitle;

    }

    /**
     * Not written to the parcel, so a copy rebuilt from a Parcel formats its title again on first
     * use.
     */
    String formattedTitle; // cache holder

    public boolean isActiveRessort() {
        return activeRessort;
    }

    public void setActive(boolean active) {
        activeRessort = active;
    }

    /**
     * Uses the same caching as the title. A null searchItem yields "", and that empty value stays
     * cached even if setSearchItem is called later.
     */
    public String getFormattedSearchName() {
        if (formattedSearchItem == null) {
            formattedSearchItem = getFormatted(searchItem);
        }
        return formattedSearchItem;

    }

    // trims, makes all-caps and collapses whitespace
    private String getFormatted(String in) {
        if (in == null) {
            return "";
        }
        // Example: "  Top  News\n" trims to "Top  News", upper-cases to "TOP  NEWS", and each
        // whitespace run collapses to one space, giving "TOP NEWS". Upper-casing uses the default
        // locale.
        return in.trim().toUpperCase().replaceAll("\\s+|\\n", " ");
    }

    // cache holder
    String formattedSearchItem;

    public String getSearchItem() {
        return searchItem;
    }

    public void setSearchItem(String searchItem) {
        this.searchItem = searchItem;
    }

    public boolean isTopic() {
        return topic;
    }

    public void setTopic(boolean topic) {
        this.topic = topic;
    }

    public boolean isShowTopic() {
        return showTopic;
    }

    public void setShowTopic(boolean showTopic) {
        this.showTopic = showTopic;
    }

    public String getRessortTitle() {
        return ressortTitle;
    }

    public void setRessortTitle(String ressortTitle) {
        this.ressortTitle = ressortTitle;
    }

    /**
     * Returns the raw title, unlike getFormattedRessortTitle.
     */
    public String getPlainRessortTitle() {
        return ressortTitle;
    }

    // returns the link to the image for the ressort tile, the search image for topics
    public String getRessortImage() {
        // Topics show the image of their search item rather than the ressort tile image.
        if (topic) {
            return searchImage;
        } else {
            return ressortImage;
        }
    }

    /*
     * ressorts are collections of articles,
     * even single articles are wrapped in ressorts.
     */
    public List<Article> getArticles() {
        // When no list exists, the returned empty list is a fresh object that is not stored, so
        // items added to it are lost. addArticle and addArticles are the way to fill the ressort.
        if (articles == null) {
            return new ArrayList<Article>();
        }
        return articles;
    }

    public void setArticles(ArrayList<Article> articles) {
        this.articles = articles;
    }

    public boolean isAddMoreTile() {
        return addMoreTile;
    }

    public void setAddMoreTile(boolean addMoreTile) {
        this.addMoreTile = addMoreTile;
    }

    // ACTION METHODS
    public boolean isActionTile() {
        return actionTile;
    }

    public void setActionTile(boolean actionTile) {
        this.actionTile = actionTile;
    }

    /**
     * Stores the action data only; whether the ressort counts as an action tile is set separately
     * through setActionTile.
     */
    public void setAction(boolean actionWebrequest, String actionUrl, boolean actionIntent, String intentToCast) {
        this.actionWebrequest = actionWebrequest;
        this.actionUrl = actionUrl;
        this.actionIntent = actionIntent;
        this.intentToCast = intentToCast;
    }

    /**
     * Codes: 1 for a web request, 2 for an intent, 0 for neither. If both flags are true, the web
     * request wins and 1 is returned.
     */
    public int getActionFromActionTile() {
        if (actionWebrequest) {
            return 1;
        } else if (actionIntent) {
            return 2;
        } else {
            return 0;
        }
    }

    public String getActionUrl() {
        return actionUrl;
    }

    public String getIntentToCast() {
        return intentToCast;
    }

    public void setActionBackgroundId(int actionBackgroundId) {
        this.actionBackgroundId = actionBackgroundId;
    }

    public int getActionBackgroundId() {
        return actionBackgroundId;
    }

    public int getRessortPosition() {
        return ressortPosition;
    }
    /*
     * END - ACTION
     */
    //used for sorting
    public static Comparator<Ressort> PriorityComparator = new Comparator<Ressort>() {

        @Override
        public int compare(Ressort item_1, Ressort item_2) {
            // Positions are boxed so Integer.compareTo does the comparison, which cannot overflow
            // the way subtracting two ints can. Example: positions 3 and 1 give a positive result,
            // so the ressort at 1 sorts first.
            Integer item_1RessortPosition = item_1.getRessortPosition();
            Integer item_2RessortPosition = item_2.getRessortPosition();

            //ascending order
            return item_1RessortPosition.compareTo(item_2RessortPosition);
        }
    };

    public void setRessortPosition(int ressortPosition) {
        this.ressortPosition = ressortPosition;
    }

    /**
     * Creates the list on first use. The argument must not be null, because ArrayList.addAll
     * throws on a null collection.
     */
    public void addArticles(List<Article> articles) {
        if (this.articles == null) {
            this.articles = new ArrayList<Article>();
        }
        this.articles.addAll(articles);
    }

    public void addArticle(Article article) {
        if (this.articles == null) {
            this.articles = new ArrayList<Article>();
        }
        this.articles.add(article);
    }

    public String getFirstArticleHeadline1() {
        return firstArticleHeadline1;
    }

    public String getNextResultURL() {
        return nextResultURL;
    }

    public void setNextResultURL(String nextResultURL) {
        this.nextResultURL = nextResultURL;
    }

    /*
    PARCELABLE - Part
   */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {


        // The write order here must match the reads in the Parcel constructor exactly, because a
        // Parcel has no field names.
        out.writeString(ressortURL);
        out.writeString(ressortPath);

        out.writeString(ressortTitle);
        out.writeString(title);
        out.writeString(ressortImage);
        out.writeString(searchItem);
        out.writeString(nextResultURL);
        out.writeString(searchImage);
        out.writeString(firstArticleHeadline1);
        out.writeString(backgroundImageURL);
        out.writeString(backgroundColor);
        out.writeString(localPath);
        out.writeInt(ressortPosition);
        // Booleans are packed into arrays. The reader allocates arrays of the same lengths (4, 3
        // and 2), and those lengths must stay in step with these.
        boolean[] booleanValues = new boolean[4];
        booleanValues[0] = activeRessort;
        booleanValues[1] = addMoreTile;
        booleanValues[2] = showTopic;
        booleanValues[3] = topic;
        out.writeBooleanArray(booleanValues);
        // write parcelable articles by bundle
        Bundle bundle = new Bundle();
        // The article list goes inside a Bundle, and the reader passes the Article class loader so
        // the parcelled articles can be rebuilt.
        bundle.putParcelableArrayList("articles", articles);
        out.writeBundle(bundle);

        // action-stuff
        boolean[] actionValues = new boolean[3];
        actionValues[0] = actionTile;
        actionValues[1] = actionIntent;
        actionValues[2] = actionWebrequest;
        out.writeBooleanArray(actionValues);
        out.writeString(actionUrl);
        out.writeInt(actionBackgroundId);
        out.writeString(intentToCast);

        boolean[] booleanValues2 = new boolean[2];
        booleanValues2[0] = optional;
        booleanValues2[1] = offline;
        out.writeBooleanArray(booleanValues2);
    }

    /**
     * Mirrors writeToParcel read for read. The formatted-title caches are not restored.
     */
    private Ressort(Parcel in) {

        ressortURL = in.readString();
        ressortPath = in.readString();
        ressortTitle = in.readString();
        title = in.readString();
        ressortImage = in.readString();
        searchItem = in.readString();
        nextResultURL = in.readString();
        searchImage = in.readString();

        firstArticleHeadline1 = in.readString();
        backgroundImageURL = in.readString();
        backgroundColor = in.readString();
        localPath = in.readString();
        ressortPosition = in.readInt();
        boolean[] booleanValues = new boolean[4];
        in.readBooleanArray(booleanValues);
        activeRessort = booleanValues[0];
        addMoreTile = booleanValues[1];
        showTopic = booleanValues[2];
        topic = booleanValues[3];
        // read parcelable articles by bundle
        Bundle bundle = in.readBundle(Article.class.getClassLoader());
        articles = bundle.getParcelableArrayList("articles");

        // action stuff;
        boolean[] actionValues = new boolean[3];
        in.readBooleanArray(actionValues);
        actionTile = actionValues[0];
        actionIntent = actionValues[1];
        actionWebrequest = actionValues[2];
        actionUrl = in.readString();
        actionBackgroundId = in.readInt();
        intentToCast = in.readString();

        boolean[] booleanValues2 = new boolean[2];
        in.readBooleanArray(booleanValues2);
        optional = booleanValues2[0];
        offline = booleanValues2[1];
    }

    /**
     * Android requires this static CREATOR field to rebuild Ressort objects from a Parcel, for
     * example when one is read back out of an Intent extra.
     */
    public static final Creator<Ressort> CREATOR = new Creator<Ressort>() {
        @Override
        public Ressort createFromParcel(Parcel in) {
            return new Ressort(in);
        }

        @Override
        public Ressort[] newArray(int size) {
            return new Ressort[size];
        }
    };

    /*
     * Own handling if the actual item is the "toptease"
     *
     * */
    public boolean isTopTeaser() {

        // The title is compared in its formatted, upper-cased form after it passes through
        // MiscUtils.joiner.
        boolean isTopteaser = false;

        String fixTitleString = "";
        String plainTitle = getFormattedRessortTitle();

        fixTitleString = MiscUtils.joiner(" ", plainTitle);

        if (!TextUtils.isEmpty(fixTitleString)) {
            if (fixTitleString.equals("TOPTEASER") || fixTitleString.equals("TopTeaser")) {
                isTopteaser = true;
            }
        }

        return isTopteaser;
    }

    /**
     * @return {@code true} if the current Ressort is the special one, {@code false} otherwise.
     */
    public boolean isSpecialRessort() {
        // The constant is on the left, so a null ressortPath simply gives false.
        return SPECIAL_PATH.equals(ressortPath);
    }

    @Override
    public boolean equals(Object o) {
        boolean equal = false;

        if (o == this) {
            return true;
        }

        // The exact class must match, so an instance of a subclass never equals a plain Ressort.
        if (o != null && o.getClass() == getClass()) {
            Ressort r = (Ressort) o;

            // A null or empty path never counts as a match, so two ressorts with no path can only
            // be equal through their search items.
            boolean equalPath = !TextUtils.isEmpty(ressortPath) && ressortPath.equals(r.getRessortPath());
            boolean equalSearchItem = !TextUtils.isEmpty(searchItem) && searchItem.equals(r.getSearchItem());

            // One match is enough. Example: the same path but different search items are equal,
            // and two ressorts with no path and no search item are equal only when they are the
            // same instance.
            if (equalPath || equalSearchItem) {
                equal = true;
            }
        }

        return equal;
    }

    public void setOptional(boolean optional) {
        this.optional = optional;
    }

    public boolean getOptional() {
        return optional;
    }

    /**
     * Indicate whether the registered article is available while offline.
     *
     * @param offline set to {@code true} to indicate an offline available article
     */
    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    /**
     * Retrieve whether the registered article will be available while device is offline.
     *
     * @return {@code true} if the article is offline available, {@code false} otherwise.
     */
    public boolean getOfflineAvailable() {
        return offline;
    }

    /**
     * Intent Deserializer helper
     *
     */
    private static final class IntentToCastAdapter extends TypeAdapter<String> {

        /**
         * Writes one JSON value (an array, object, string, number, boolean or null)
         * for {@code value}.
         *
         * @param value the Java object to write. May be null.
         */
        @Override
        public void write(JsonWriter out, String value) throws IOException {
            out.value(value);
        }

        /**
         * Reads one JSON value (an array, object, string, number, boolean or null)
         * and converts it to a Java object.
         *
         * @return the converted Java object. May be null.
         */
        @Override
        public String read(JsonReader in) throws IOException {
            // Looks at the next token without consuming it, so each branch can read the value in
            // the form it needs.
            switch (in.peek()) {
                case STRING:
                    return in.nextString();

                case BEGIN_OBJECT:
                    // Expected object shape: {"mComponent": {"mClass": "<class name>"}}; every
                    // other member is skipped.
                    final String JSON_COMPONENT = "mComponent";
                    final String JSON_CLASS = "mClass";

                    // If mClass never appears, the intent is built with this empty class name.
                    String fullyQualifiedName = "";

                    in.beginObject();
                    while(in.peek() != JsonToken.END_OBJECT) {
                        String name = in.nextName();
                        if (TextUtils.equals(name, JSON_COMPONENT)) {
                            in.beginObject();

                            while (in.peek() != JsonToken.END_OBJECT) {
                                String componentName = in.nextName();
                                if (TextUtils.equals(componentName, JSON_CLASS)) {
                                    fullyQualifiedName = in.nextString();
                                } else {
                                    in.skipValue();
                                }
                            }

                            in.endObject();
                        } else {
                            in.skipValue();
                        }
                    }

                    in.endObject();

                    // Builds an intent that points at the named class inside the application's own
                    // package; toUri(0) turns it into one string that fits the String field.
                    Intent intent = new Intent();
                    intent.setClassName(CustomApplication.getInstance(), fullyQualifiedName);

                    return intent.toUri(0);

                default:
                    // Skipping the value keeps the reader on the next token, so Gson can go on
                    // parsing the rest of the document.
                    in.skipValue();
                    return null;
            }
        }
    }
}

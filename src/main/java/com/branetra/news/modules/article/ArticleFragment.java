/*
 * Shows one article: the fragment is built with an article, a list position, a force-download flag
 * and a utm value, then either renders from a locally cached JSON path or queues an
 * ArticleFetcherJob and waits for its OnArticleFetchedEvent on the EventBus. Once a local path
 * exists, updateContent fills the header views (titles, author, date, teaser, first gallery or
 * leading image) and reloads the web template. The template's script interface then calls
 * jsonLoaded, which adds media lists, recommendations and tracking. Events, network broadcasts and
 * fetch results are matched to this instance by mPosition, while the static update flags are
 * shared by every instance.
 */
package com.branetra.news.modules.article;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.branetra.basic.DialogActionBarActivity;
import com.branetra.news.CustomApplication;
import com.branetra.news.GlobalSettings;
import com.branetra.news.R;
import com.branetra.news.basic.CustomWebChromeClient;
import com.branetra.news.basic.WebFragment;
import com.branetra.news.basic.views.CustomWebView;
import com.branetra.news.model.Article;
import com.branetra.news.model.Gallery;
import com.branetra.news.model.Image;
import com.branetra.news.model.MediaItem;
import com.branetra.news.model.PlistaRecommendation;
import com.branetra.news.model.Video;
import com.branetra.news.modules.article.events.OnArticleRefreshEvent;
import com.branetra.news.modules.article.events.OnInitGalleryPagerEvent;
import com.branetra.news.modules.article.events.OnToggleTrackingDialogEvent;
import com.branetra.news.modules.article.media.gallery.ImagePagerFragment;
import com.branetra.news.modules.article.media.list.MediaListFragment;
import com.branetra.news.modules.article.media.video.HTML5VideoActivity;
import com.branetra.news.modules.article.media.video.VideoActivity;
import com.branetra.news.modules.article.plista.PlistaFragment;
import com.branetra.news.modules.download.CachePreferences;
import com.branetra.news.modules.gallery.FullscreenGalleryActivity;
import com.branetra.news.modules.tutorial.TutorialSettings;
import com.branetra.news.utils.MiscUtils;
import com.branetra.news.utils.cache.ArticleFetcherJob;
import com.branetra.news.utils.cache.Priority;
import com.branetra.news.utils.image.ImageLab;
import com.branetra.news.utils.log.Log;
import com.branetra.news.utils.network.NetworkBroadcastReceiver;
import com.branetra.news.utils.network.NetworkUtils;
import com.branetra.news.utils.text.Filter;
import com.path.android.jobqueue.JobManager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Displays the article
 */
public class ArticleFragment extends WebFragment {
    private static final String TAG = "ArticleFragment";
    public static final String ARG_ARTICLE = "ARG_ARTICLE";
    public static final String ARG_POSITION = "ARG_POSITION";
    public static final String ARG_FORCE_DOWNLOAD = "ARG_FORCE_DOWNLOAD";
    public static final String ARG_UTM = "ARG_UTM";
    public static final String ARG_REC = "ARG_REC";
    public static String ARTICLE_PUBLIC_URL = null;
    /**
     * Replaced by refresh and by every successful fetch event; the web interface reads it through
     * getArticleObject.
     */
    private Article mArticle;
    /**
     * When true, onCreate fetches even if a local path exists; cleared once a fetched article
     * arrives.
     */
    private boolean mForceDownload;
    /**
     * Key that matches fetch jobs, refresh events and gallery pager events to this instance; fetch
     * events carry it back as their id.
     */
    private int mPosition;
    private JobManager mJobManager;
    /**
     * Zero until refresh runs. It is part of the media list fragment tag, so after a refresh
     * addMediaContent looks up a new tag and builds a fresh list instead of reusing the old one.
     */
    private long lastUpdateTimeStamp;
    // synchronization
    public static AtomicBoolean mIsUpdating = new AtomicBoolean(false);
    /**
     * Static guard so updateArticleData reaches the parent only once; this file only ever sets it
     * to true.
     */
    public static AtomicBoolean mIsArticleDataUpdating = new AtomicBoolean(false);
    private AtomicBoolean mArticleLoaded = new AtomicBoolean(false);
    private AtomicBoolean mTracked = new AtomicBoolean(false);
    // container for access
    private FrameLayout mGalleryContainer;
    private TableRow mLeadingImageRow;
    private TableRow mGallerySeparator;
    /**
     * Random value drawn when the first gallery pager is added; handed to the page script through
     * getGalleryFragmentId.
     */
    private long mGalleryFragmentId;
    private View mImageSeparator;
    /**
     * Set only when the leading image download succeeds and reset by each updateContent, so
     * jsonLoaded retries the leading image if it has not loaded yet.
     */
    private boolean mImageLoaded;
    private TableRow mMoreContentRow;
    private RelativeLayout mDateLine;
    private LinearLayout mContentVideoContainer;
    private ScrollView mScrollView;
    private ProgressBar mWebViewSpinner;
    private ProgressBar mPlistaSpinner;
    //* recommendations * //
    private String mUtm;
    /**
     * Null until a PlistaFragment reports back; the list is then passed into the next
     * PlistaFragment that addRecommendations creates.
     */
    private ArrayList<PlistaRecommendation> mRecommendations;
    private TextView mFirstTitle;
    private TextView mSecondTitle;
    private TextView mPublicDate;
    private TextView mTeaserText;
    private TextView mAuthor;
    // LoadingView
    private FrameLayout mLoadingLayout;
    private View mLoadingView;
    private View mView;
    private TableRow mRecommendationsRow;
    /**
     * Created in onResume and unregistered in onPause.
     */
    private LoadingBroadcastReceiver mNetworkBroadcastReceiver;
    /**
     * Optional; told about every fetch result for this position, including failed ones.
     */
    private Callback mCallback;

    public ArticleFragment() {
    }

    /**
     * Packs the article and flags into the arguments that onCreate reads back. It also clears the
     * static mIsUpdating flag, which every other live instance shares.
     */
    public static Fragment newInstance(Article article, int position, boolean forceDownload, String utm) {
        Fragment fragment = new ArticleFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_ARTICLE, article);
        args.putInt(ARG_POSITION, position);
        args.putBoolean(ARG_FORCE_DOWNLOAD, forceDownload);
        args.putString(ARG_UTM, utm);
        fragment.setArguments(args);
        mIsUpdating.set(false);
        return fragment;
    }

    public static CharSequence generateCaptionText(String copyright, String caption) {
        if (TextUtils.isEmpty(copyright)) {
            if (TextUtils.isEmpty(caption)) {
                return "";
            } else {
                return Html.fromHtml(caption);
            }
        }
        //check if the caption is empty or not and set it.
        String html = "<br />Quelle: " + copyright;
        CharSequence cs;
        if (TextUtils.isEmpty(caption)) {
            Spanned s = Html.fromHtml(html);
            cs = s.subSequence(0, s.length());
            SpannableString smallerText = new SpannableString(cs);
            smallerText.setSpan(new ForegroundColorSpan(Color.parseColor("#666666")), 0, smallerText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return smallerText;
        } else {
            String fullHtml = caption + html;

            Spanned captionSpanned = Html.fromHtml(caption);
            Spanned fullSpanned = Html.fromHtml(fullHtml);
            cs = fullSpanned;

            SpannedString original = new SpannedString(captionSpanned);
            SpannedString full = new SpannedString(fullSpanned);

            int len = original.length();

            // if caption is really long, html produces "\n\n\n" between actual caption text and new added copyright
            // in this case we want to get rid of them
            try {
                // If the full text has a newline two characters before the caption's length,
                // characters len-2 and len-1 are replaced by a space and the rest from len on is
                // appended. For example, a caption of length 10 with a newline at index 8 keeps
                // indices 0 to 7, adds a space, then index 10 onward. This branch yields a plain
                // String, so spans from the caption HTML are dropped.
                if (len > 2 && full.charAt(len - 2) == '\n') {
                    cs = full.subSequence(0, len - 2).toString()
                            + " "
                            + full.subSequence(len, full.length()).toString();
                } else {
                    cs = fullSpanned.subSequence(0, fullSpanned.length());
                }
            } catch (Exception e) {
                cs = fullSpanned.subSequence(0, fullSpanned.length());
            }

            SpannableString smallerText = new SpannableString(cs);

            // grey text for copyright
            int start = captionSpanned.length() - 1; // cuts the final \n
            smallerText.setSpan(new ForegroundColorSpan(Color.parseColor("#666666")), start, smallerText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return smallerText;
        }
    }

    /**
     * Lists every gallery after the first plus all videos in a MediaListFragment under
     * R.id.galleries. If a fragment already exists under the same tag it is reused, and only its
     * item callback is set again before the replace.
     */
    private void addMediaContent(FragmentManager fm) {
        Fragment fragment = fm.findFragmentByTag("media" + lastUpdateTimeStamp + mArticle.getArticleNodeId());
        int listHeight = 0;

        ArrayList<Gallery> images = new ArrayList<>();
        if (mArticle.hasGalleries()) {
            ArrayList<Gallery> galleries = mArticle.getGalleries();
            // The first gallery is already shown at the top by loadFirstGallery, so it is left out
            // of this list.
            images = new ArrayList<>(galleries.subList(1, galleries.size()));
        }

        ArrayList<Video> videos = mArticle.getVideos();

        if (fragment == null) {
            // Height is count × item height + count × item padding + one fixed lines height. For
            // example, 2 galleries and 1 video give 3 × (height + padding) + lines height.
            double count = images.size() + videos.size();
            listHeight = (int) (getResources().getDimension(R.dimen.article_list_item_height) * count +
                    count * getResources().getDimension(R.dimen.article_list_item_padding) +
                    getResources().getDimension(R.dimen.article_list_all_lines_height));
            fragment = MediaListFragment.newInstance(images, videos, listHeight);
        }

        ((MediaListFragment) fragment).setCallback(mMediaItemCallback);

        // commit throws once the manager's state is saved; the failure is only logged and the list
        // is not shown.
        try {
            fm.beginTransaction().replace(R.id.galleries, fragment, "media" + lastUpdateTimeStamp + mArticle.getArticleNodeId()).commit();
        } catch (Exception e) {
            Log.w(TAG, "Adding more galleries failed", e);
        }

        // With nothing to list the row keeps its layout's default visibility and size.
        if (images.size() + videos.size() > 0) {
            mMoreContentRow.setVisibility(View.VISIBLE);
            mMoreContentRow.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, listHeight));
        }
    }

    /**
     * Reads the arguments and picks between fetching and rendering from cache. With no local JSON
     * path, or when forced, a mid-priority fetch job is queued and the result arrives later as
     * OnArticleFetchedEvent. Otherwise the article counts as loaded at once, and mIsUpdating stays
     * set until updateContent clears it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mJobManager = CustomApplication.getInstance().getJobManager();

        mArticle = getArguments().getParcelable(ARG_ARTICLE);
        mPosition = getArguments().getInt(ARG_POSITION);
        mForceDownload = getArguments().getBoolean(ARG_FORCE_DOWNLOAD);
        mUtm = getArguments().getString(ARG_UTM);

        // mLocalPathToJSON, mActivityLoaded and mLoadingFailed are inherited fields that this
        // fragment updates as loading moves on.
        mLocalPathToJSON = mArticle.getLocalPath();
        // Registered before the fetch is queued, or a quick fetch posts its event to nobody; events
        // come on the main thread, so none arrives before onCreate ends. onDestroy unregisters.
        EventBus.getDefault().register(this);
        if (TextUtils.isEmpty(mLocalPathToJSON) || mForceDownload) {
            mJobManager.addJobInBackground(new ArticleFetcherJob(mArticle.getArticleJsonURL(), Priority.MID, mPosition, getActivity()));
            mActivityLoaded = false;
        } else {
            mActivityLoaded = true;
            mIsUpdating.set(true);
            mArticleLoaded.set(true);
        }
        mLoadingFailed = false;

        // An article without images calls onImagesLoaded right away, since no image download will
        // follow.
        if (mArticle.hasNoImage()) {
            onImagesLoaded();
        }

        handleTemplateState();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Inflates the layout, covers it with a white loading overlay and loads the web template, then
     * looks up the header views. Content is rendered now only when online or when a cached copy
     * exists. Offline without a cache, the fragment waits for the network receiver or a fetch
     * event.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_article, container, false);

        mScrollView = (ScrollView) mView.findViewById(R.id.scrollView);

        mWebView = (CustomWebView) mView.findViewById(R.id.webview);

        mRecommendationsRow = (TableRow) mView.findViewById(R.id.recommendationsRow);
        mRecommendationsRow.setVisibility(View.VISIBLE);

        mLoadingLayout = (FrameLayout) mView.findViewById(R.id.loadingContainer);
        mLoadingView = inflater.inflate(R.layout.progress_container, container, false);
        // The white background lets the overlay hide the unfilled content beneath it.
        mLoadingView.setBackgroundColor(getResources().getColor(android.R.color.white));
        mLoadingLayout.addView(mLoadingView);

        mContentVideoContainer = (LinearLayout) mView.findViewById(R.id.contentVideoContainer);

        // The Article interface is added before loadUrl, because WebView exposes added interfaces
        // to pages loaded afterwards.
        initWebView();
        mWebView.loadUrl(getString(R.string.article_template));

        mFirstTitle = (TextView) mView.findViewById(R.id.title);
        mSecondTitle = (TextView) mView.findViewById(R.id.subTitle);
        mPublicDate = (TextView) mView.findViewById(R.id.publicDate);
        mTeaserText = (TextView) mView.findViewById(R.id.teaserText);
        mGalleryContainer = (FrameLayout) mView.findViewById(R.id.galleryContainer);
        mDateLine = (RelativeLayout) mView.findViewById(R.id.date);
        mAuthor = (TextView) mView.findViewById(R.id.author);
        mLeadingImageRow = (TableRow) mView.findViewById(R.id.leadingImage);
        mGallerySeparator = (TableRow) mView.findViewById(R.id.pictureSeparator);
        mImageSeparator = mView.findViewById(R.id.image_separator);
        mMoreContentRow = (TableRow) mView.findViewById(R.id.moreContent);

        mWebViewSpinner = (ProgressBar) mView.findViewById(R.id.webViewSpinner);
        mPlistaSpinner = (ProgressBar) mView.findViewById(R.id.plistaSpinner);

        // Offline, updateContent runs only when a cached JSON path exists; otherwise the overlay
        // stays.
        if (!NetworkUtils.getInstance(getActivity()).isOnline()) {
            if (mArticle != null && !TextUtils.isEmpty(mArticle.getLocalPath())) {
                updateContent();
            }
        } else {
            updateContent();
        }

        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Marks the article loaded, then fills the header from mArticle on the UI thread. This happens
     * only when a local JSON path exists; without one the runnable does nothing and mIsUpdating
     * keeps its value.
     */
    private void updateContent() {
        mArticleLoaded.set(true);

        // Without an activity there is no UI thread to post to, so nothing is rendered.
        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(mLocalPathToJSON)) {
                    hideLoadingView();
                    mFirstTitle.setText(Filter.filterString(mArticle.getFirstHeadline()));
                    mFirstTitle.setVisibility(View.VISIBLE);
                    mSecondTitle.setText(Filter.filterString(mArticle.getSecondHeadline()));
                    mSecondTitle.setVisibility(View.VISIBLE);

                    if (!TextUtils.isEmpty(mArticle.getAuthor())) {
                        mAuthor.setText("Von " + Filter.filterString(mArticle.getAuthor()));
                        mAuthor.setVisibility(View.VISIBLE);
                    }

                    // The quoted '|' is a literal separator between time and date; an empty result
                    // hides the whole date line.
                    String sourceDate = mArticle.getSourceUpdatedWithPattern("HH:mm '|' dd.MM.yyyy");
                    if (TextUtils.isEmpty(sourceDate)) {
                        mDateLine.setVisibility(View.GONE);
                    } else {
                        mPublicDate.setText(sourceDate);
                        mDateLine.setVisibility(View.VISIBLE);
                    }

                    String teaserText = mArticle.getTeaserText();

                    if (TextUtils.isEmpty(teaserText)) {
                        mTeaserText.setVisibility(View.GONE);
                    } else {
                        mTeaserText.setVisibility(View.VISIBLE);
                        Spanned teaserTextS = Html.fromHtml(teaserText);
                        SpannedString ss = new SpannedString(teaserTextS);

                        int len = ss.length();
                        // When the text is longer than 4 and its second-to-last character is a
                        // newline, the last two characters are dropped. For example, length 20
                        // shows indices 0 to 17.
                        if (len > 4 && ss.charAt(len - 2) == '\n') {
                            mTeaserText.setText(ss.subSequence(0, len - 2));
                        } else {
                            mTeaserText.setText(ss);
                        }

                        // The zoom setting is stored as a string and used as a size in dip, then
                        // converted to pixels. For example, 16 on a screen of density 2.0 gives 32
                        // px.
                        Integer zoom = Integer.parseInt(GlobalSettings.getInstance(getActivity()).getCurrentZoom());
                        DisplayMetrics dm = getResources().getDisplayMetrics();
                        mTeaserText.setTextSize(TypedValue.COMPLEX_UNIT_PX, TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP, zoom, dm));
                    }

                    // Reset so that jsonLoaded retries the leading image unless this load succeeds
                    // first.
                    mImageLoaded = false;

                    // A gallery takes the top slot and receives the leading image as its first
                    // picture, so the separate leading image row is hidden.
                    if (mArticle.hasGalleries()) {
                        loadFirstGallery();
                        removeLeadingImage();
                    } else if (mArticle.hasLeadingImage()) {
                        loadLeadingImage();
                    }

                    // With neither a gallery nor a leading image, these two checks hide both top
                    // slots.
                    if (!mArticle.hasGalleries()) {
                        removeFirstGallery();
                    }

                    if (!mArticle.hasLeadingImage()) {
                        removeLeadingImage();
                    }

                    // Reloads the template page so it is rendered again for the current article.
                    mWebView.reload();

                    handleTemplateState();

                    // Clearing the shared flag lets a connectivity change trigger a refresh again.
                    mIsUpdating.set(false);
                }
            }
        });
    }

    private void removeFirstGallery() {
        mGalleryContainer.setVisibility(View.GONE);
        mGallerySeparator.setVisibility(View.GONE);
    }

    /**
     * Shows the first gallery in an ImagePagerFragment tagged by article node id. If the article
     * also has a leading image, it is inserted at index 0 of that gallery object, once, so it
     * becomes the first page.
     */
    private void loadFirstGallery() {
        mGalleryContainer.setVisibility(View.VISIBLE);
        mGallerySeparator.setVisibility(View.VISIBLE);
        Gallery gallery = mArticle.getGalleries().get(0);
        if (mArticle.hasLeadingImage() && !gallery.getImages().contains(mArticle.getLeadingImage())) {
            gallery.addImage(0, mArticle.getLeadingImage());
        }

        FragmentManager fm = getChildFragmentManager();
        Fragment fragment = fm.findFragmentByTag("gallery_" + mArticle.getArticleNodeId());
        // A random id is drawn only when no pager exists yet; replacing an existing pager keeps
        // the earlier id.
        if (fragment == null) {
            mGalleryFragmentId = new Random().nextLong();
            fm.beginTransaction().replace(R.id.galleryContainer, ImagePagerFragment.newInstance(gallery, mPosition), "gallery_" + mArticle.getArticleNodeId()).commitAllowingStateLoss();
        } else {
            // Removing and then replacing under the same tag swaps in a pager built from the
            // current gallery. commitAllowingStateLoss lets this run after state is saved, but the
            // change is lost if the activity is restored.
            fm.beginTransaction().remove(fragment).replace(R.id.galleryContainer, ImagePagerFragment.newInstance(gallery, mPosition), "gallery_" + mArticle.getArticleNodeId()).commitAllowingStateLoss();
        }

        showArticleTutorialIfNeeded();
    }

    private void removeLeadingImage() {
        mLeadingImageRow.setVisibility(View.GONE);
    }

    /**
     * Loads the leading image into the row's ImageView: success fills the caption and sets
     * mImageLoaded, and failure hides the row. Without a URL, the separator is moved 50 px up and
     * given 10 px below. In every case the pager init event for this position is posted at once,
     * without waiting for the image.
     */
    private void loadLeadingImage() {
        mLeadingImageRow.setVisibility(View.VISIBLE);
        final ImageView imageView = (ImageView) mLeadingImageRow.findViewById(R.id.image);
        final TextView caption = (TextView) mLeadingImageRow.findViewById(R.id.imageCaption);
        final Image leadingImage = mArticle.getLeadingImage();
        String url = leadingImage.getImageUrl(getActivity());
        if (!TextUtils.isEmpty(url)) {
            ImageLab.getInstance(getActivity()).load(url).into(imageView, new ImageLab.Callback() {

                @Override
                public void onSuccess() {
                    onImageLoaded(leadingImage, caption, imageView);
                    mImageLoaded = true;
                }

                @Override
                public void onError(Exception e) {
                    mLeadingImageRow.setVisibility(View.GONE); // we don't set any image, better just hide it
                    showArticleTutorialIfNeeded();
                }
            });
        } else {
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) mImageSeparator.getLayoutParams();
            marginLayoutParams.setMargins(0, -50, 0, 10);
            mImageSeparator.setLayoutParams(marginLayoutParams);
        }

        EventBus.getDefault().post(new OnInitGalleryPagerEvent(mPosition));
    }

    private void onImageLoaded(Image image, final TextView caption, final ImageView imageView) {
        CharSequence text = generateCaptionText(image.getCopyright(), image.getCaption());
        caption.setText(text);
        Log.e(TAG,"Height Of Caption: " + caption.getHeight());
        showArticleTutorialIfNeeded();
    }

    /**
     * The article tutorial is opened after a 1500 ms delay if it has not been shown yet; gallery
     * and image paths alike call this.
     */
    private void showArticleTutorialIfNeeded() {
        if (getActivity() == null) {
            return;
        }

        if (!TutorialSettings.getInstance(getActivity()).didShowTutorial(MiscUtils.TUTORIAL_ARTICLE)) {
            MiscUtils.getInstance(getActivity()).openTutorialScreen(MiscUtils.TUTORIAL_ARTICLE, new Handler(), 1500);
        }
    }

    /**
     * Forces a high-priority fetch for the given article and marks template and activity as
     * already loaded, so the result can render when its OnArticleFetchedEvent arrives. The new
     * timestamp changes the media list tag.
     */
    void refresh(Article article) {
        mArticle = article;
        mTemplateLoaded = true;
        mActivityLoaded = true;

        mIsUpdating.set(true);
        mArticleLoaded.set(false);

        lastUpdateTimeStamp = (new Date()).getTime();
        mJobManager.addJobInBackground(new ArticleFetcherJob(mArticle.getArticleJsonURL(), Priority.HIGH, mPosition, getActivity()));
    }

    /**
     * Used by the network receiver and refresh events to refetch the current article.
     */
    private void refresh() {
        refresh(mArticle);
    }

    /**
     * The receiver is registered only while resumed. onPause unregisters it, so both methods must
     * stay paired.
     */
    @Override
    public void onResume() {
        super.onResume();
        mWebView.onResume();

        mNetworkBroadcastReceiver = new LoadingBroadcastReceiver();
        // A connectivity broadcast lets an article that could not load offline be fetched once the
        // network is back.
        getActivity().registerReceiver(mNetworkBroadcastReceiver, new IntentFilter(
                "android.net.conn.CONNECTIVITY_CHANGE"));
    }

    @Override
    public void onDetach() {
        mTracked.set(false);
        super.onDetach();
    }

    @Override
    public void onPause() {
        // The receiver is unregistered before super.onPause, matching the registration made in
        // onResume.
        getActivity().unregisterReceiver(mNetworkBroadcastReceiver);
        mNetworkBroadcastReceiver = null;
        super.onPause();
        mWebView.onPause();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        ImageLab.getInstance(getActivity()).cancelAll();
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Adds the Article script interface, backed by articleCallback, to the base setup. It also
     * installs a chrome client whose callbacks hide and show the article scroll view.
     */
    @Override
    public void initWebView() {
        super.initWebView();
        mWebView.addJavascriptInterface(new ArticleWebInterface(getActivity(), articleCallback), "Article");
        mChromeClient = new CustomWebChromeClient(getActivity(), mContentVideoContainer, new CustomWebChromeClient.Callback() {
            @Override
            public void showContentView() {
                mScrollView.setVisibility(View.VISIBLE);
            }

            @Override
            public void hideContentView() {
                mScrollView.setVisibility(View.GONE);
            }
        });
        mWebView.setWebChromeClient(mChromeClient);
    }

    private class LoadingBroadcastReceiver extends NetworkBroadcastReceiver {
        @Override
        protected boolean condition() {
            // Returns true only when there is no article or no local JSON and no update runs in
            // any instance.
            return (mArticle == null || TextUtils.isEmpty(mLocalPathToJSON)) && !mIsUpdating.get();
        }

        @Override
        protected void loadContent() {
            refresh();
        }
    }

    /**
     * Shows the recommendations row and spinner and places a PlistaFragment for this article under
     * R.id.recommendations. It returns early when detached, for info articles, or without
     * connectivity. The transaction is also skipped once state is saved, because commit would
     * throw then.
     */
    private void addRecommendations(final FragmentManager fragmentManager) {
        if (getActivity() == null || isDetached()) {
            return;
        }

        if (mArticle.isInfoArticle()) {
            return;
        }

        if (!MiscUtils.isConnectingToInternet(getActivity())) {
            return;
        }

        mRecommendationsRow.setVisibility(View.VISIBLE);
        mPlistaSpinner.setVisibility(View.VISIBLE);

        PlistaFragment fragment = PlistaFragment.newInstance(mArticle.getArticleNodeId(), mPosition, mRecommendations);
        fragment.setCallback(new PlistaFragment.Callback() {
            @Override
            public void onFinish(int listHeight, List<PlistaRecommendation> recommendations) {
                // A null list becomes an empty one, so mRecommendations is non-null after any
                // finish.
                mPlistaSpinner.setVisibility(View.GONE);

                mRecommendations = new ArrayList<>();
                if (recommendations != null) {
                    mRecommendations.addAll(recommendations);
                }
            }
        });

        if (getActivity() != null && !isDetached() && !isStateSaved()) {
            fragmentManager.beginTransaction().replace(R.id.recommendations, fragment, "plista" + mArticle.getArticleNodeId()).commit();
        }
    }

    /**
     * Bridge from the template page's script interface to this fragment. It exposes the article
     * and file name, forwards template state, and starts follow-up work when the page reports its
     * JSON loaded.
     */
    private ArticleWebInterface.Callback articleCallback = new ArticleWebInterface.Callback() {
        @Override
        public void loadUrl(String url) {
            ArticleFragment.this.loadUrl(url);
        }

        @Override
        public void setTemplateLoaded(boolean templateLoaded) {
            ArticleFragment.this.setTemplateLoaded(templateLoaded);
        }

        @Override
        public void handleTemplateState() {
            ArticleFragment.this.handleTemplateState();
        }

        @Override
        public String getFileName() {
            return ArticleFragment.this.getFileName();
        }

        @Override
        public Article getArticleObject() {
            return ArticleFragment.this.getArticleObject();
        }

        // The call can come from a non-UI thread, so the work is posted to the UI thread, which
        // checks the activity again.
        @Override
        public void jsonLoaded() {
            if (getActivity() == null) {
                return;
            }

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null) {
                        return;
                    }

                    // With no cached copy and no network there is nothing more to add.
                    if (TextUtils.isEmpty(mArticle.getLocalPath()) && !NetworkUtils.getInstance(getActivity()).isOnline()) {
                        return;
                    }

                    // Retries the leading image when the earlier attempt did not succeed and no
                    // gallery holds the top slot.
                    if (!mImageLoaded && !mArticle.hasGalleries()) {
                        if (mArticle.hasLeadingImage()) {
                            loadLeadingImage();
                        } else if (!mArticle.hasLeadingImage()) {
                            removeLeadingImage();
                        }
                    }

                    mWebViewSpinner.setVisibility(View.GONE);

                    FragmentManager fm = getChildFragmentManager();
                    // A boolean resource switches the media list on or off.
                    boolean shouldShowMediaContent = getResources().getBoolean(R.bool.showMediaContent);
                    if (shouldShowMediaContent) {
                        addMediaContent(fm);
                    }

                    // Recommendations are added only when an API key string is configured.
                    if (!getString(R.string.plistaApiKey).isEmpty()) {
                        addRecommendations(fm);
                    }

                    // Sends tracking data to the parent once, guarded by the static flag, and
                    // drops the utm afterwards. The parent fragment must implement
                    // TrackingCallback, or the cast throws.
                    if (!mArticle.isInfoArticle() && !mIsArticleDataUpdating.get()) {
                        mIsArticleDataUpdating.set(true);
                        ((TrackingCallback) getParentFragment()).updateArticleData(mArticle, mUtm);
                        mUtm = null;
                    }
                }
            });
        }

        @Override
        public long getGalleryFragmentId() {
            return mGalleryFragmentId;
        }

        @Override
        public void openGalleryWithNodeId(String nodeId) {
            FullscreenGalleryActivity.open(getActivity(), nodeId);
        }

        @Override
        public void openVideoWithNodeId(String videoId) {
            Log.d(TAG, "open video " + videoId);

            String brightcoveAccountId = getString(R.string.brightcoveAccountId);
            String brightcovePolicyKey = getString(R.string.brightcovePolicyKey);

            // Nothing opens unless both the account id and policy key strings are set; the media
            // list callback instead falls back to HTML5VideoActivity.
            if (!TextUtils.isEmpty(brightcoveAccountId) && !TextUtils.isEmpty(brightcovePolicyKey)) {
                Intent intent = new Intent(getActivity(), VideoActivity.class);
                intent.putExtra("VIDEOID", videoId);
                startActivity(intent);
            }
        }
    };

    /**
     * Gallery items are opened full screen. Any other item is cast to Video and opened in
     * VideoActivity when both video account strings are set, otherwise in HTML5VideoActivity.
     */
    private MediaListFragment.MediaItemCallback mMediaItemCallback = new MediaListFragment.MediaItemCallback() {
        @Override
        public void onSelected(final MediaItem item) {
            if (item == null) {
                return;
            }

            if (item.isTypeOf(MediaItem.TYPE_GALLERY)) {
                FullscreenGalleryActivity.open(getActivity(), (Gallery) item);
            } else {
                // Activities are started from the UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String brightcoveAccountId = getString(R.string.brightcoveAccountId);
                        String brightcovePolicyKey = getString(R.string.brightcovePolicyKey);

                        if (!TextUtils.isEmpty(brightcoveAccountId) && !TextUtils.isEmpty(brightcovePolicyKey)) {
                            Video video = (Video) item;
                            Intent intent = new Intent(getActivity(), VideoActivity.class);
                            intent.putExtra("VIDEOID", video.getVideoId());
                            startActivity(intent);
                        } else {
                            HTML5VideoActivity.openVideo((Video) item).now(getActivity());
                        }
                    }
                });

            }
        }
    };

    public Article getArticleObject() {
        return mArticle;
    }

    /**
     * Returns the article URL, which the script interface reads as the file name.
     */
    public String getFileName() {
        return mArticle.getArticleURL();
    }

    /**
     * Hides the container at once and shows the scroll view, while the inner view fades out and is
     * set GONE when the fade ends.
     */
    protected void hideLoadingView() {
        if (mLoadingView != null && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mLoadingView.animate().alpha(0f).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            mLoadingView.setVisibility(View.GONE);
                        }
                    }).start();

                    mLoadingLayout.setVisibility(View.GONE);
                    mScrollView.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    // * Callbacks * //

    public void setCallback(ArticleFragment.Callback callback) {
        mCallback = callback;
    }

    // * Events * //

    // toggle DialogSimpleTracking
    public void onEventMainThread(OnToggleTrackingDialogEvent event) {
        if (getActivity() != null) {
            ((DialogActionBarActivity) getActivity()).createSimpleTrackingDialog();
        }
    }

    /**
     * Only the instance at the event's position refreshes.
     */
    public void onEventMainThread(OnArticleRefreshEvent event) {
        if (mPosition == event.getPosition()) {
            refresh();
        }
    }

    /**
     * Handles fetch results for this position only, and the callback hears of every one. If
     * neither the event nor the fragment has an article, a download-failed dialog appears when
     * online. A missing result with an existing article is ignored, so the old content stays. On
     * success the new article replaces the old one and the header is rendered.
     */
    public void onEventMainThread(ArticleFetcherJob.OnArticleFetchedEvent event) {
        if (mPosition != event.getId()) {
            return;
        }

        if (mCallback != null) {
            mCallback.articleLoaded();
        }

        if (event.getArticle() == null && mArticle == null) {
            if (NetworkUtils.getInstance(getActivity()).isOnline()) {
                ((DialogActionBarActivity) getActivity()).openAlertDialog(R.string.info, R.string.downloadFailed, R.string.message_article, R.string.empty);
            }
            return;
        }
        if (event.getArticle() == null) {
            return;
        }

        hideLoadingView();

        mForceDownload = false;
        mArticle = event.getArticle();
        // The favourite state is looked up from cache preferences by the article's complete JSON
        // URL.
        mArticle.setIsFavourite(CachePreferences.getInstance(getActivity()).isFavourite(mArticle.getCompleteURLToJSON()));

        mLocalPathToJSON = mArticle.getLocalPath();
        mActivityLoaded = true;

        handleTemplateState();
        updateContent();
    }

    /**
     * Implemented by the host to learn when a fetch for this fragment has finished, successful or
     * not.
     */
    public interface Callback {

        void articleLoaded();
    }

    /**
     * Must be implemented by the parent fragment, because jsonLoaded casts getParentFragment to
     * it.
     */
    public interface TrackingCallback {
        void updateArticleData(Article article, String utm);
    }
}

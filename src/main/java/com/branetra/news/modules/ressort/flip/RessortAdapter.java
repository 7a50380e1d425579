/*
 * Feeds a flip view with pages of up to three articles, taken from the ressort's article list
 * split into groups of three. getView binds each page's three table rows, hides the rows that have
 * no article, and shows a "page of pages" counter. setupArticle loads the teaser image and marks
 * an article as updated when it changed after it was last read. Tapping a row fades in its
 * progress view and records the article as being read. The access check in openArticle then asks
 * the hosting fragment, which must implement LoaderCallback, to load the article at its flat
 * index.
 */
package com.branetra.news.modules.ressort.flip;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.branetra.auth.Authenticator;
import com.branetra.auth.activity.AuthActivity;
import com.branetra.news.CustomApplication;
import com.branetra.news.R;
import com.branetra.news.basic.views.RessortItemView;
import com.branetra.news.model.Article;
import com.branetra.news.model.Ressort;
import com.branetra.news.modules.download.CachePreferences;
import com.branetra.news.utils.MiscUtils;
import com.branetra.news.utils.image.ImageLab;
import com.branetra.news.utils.network.NetworkUtils;

import java.util.List;

import org.joda.time.DateTime;

public class RessortAdapter extends ArrayAdapter<List<Article>> {

    public static final String TAG = "RessortAdapter";

    /**
     * Must implement LoaderCallback, because every click handler and the authentication listener
     * cast it.
     */
    Fragment mFragment;

    String mTitle;

    /**
     * Adapter-wide flag, not per article. It becomes true once any bound article is marked
     * updated, and is passed to loadArticle for whichever article is opened.
     */
    private boolean mArticleHasUpdated;

    /**
     * Flat article index: page position times three plus the row index.
     */
    private int selectedArticle;

    /**
     * Implemented by the hosting fragment to open articles by flat index.
     */
    public interface LoaderCallback {
        void loadArticle(int position, Context context, boolean hasUpdatedArticle);

        void setUpdatedArticleOpened();
    }

    public RessortAdapter(Fragment fragment, Ressort ressort, String title) {
        // Each adapter item is one page of at most three articles. For example, 7 articles give 3
        // pages holding 3, 3 and 1.
        super(fragment.getActivity(), 0, MiscUtils.partitionList(ressort.getArticles(), 3));
        mFragment = fragment;

        mTitle = title;
    }

    @Override
    public void notifyDataSetChanged() {
        // Cleared before the rebind so that setupArticle recomputes it from the articles bound
        // next.
        mArticleHasUpdated = false;
        super.notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        List<Article> currentRow = getItem(position);

        Holder holder;
        // Total number of pages; with 7 articles the last page reads 3 of 3.
        String pageCount = Integer.toString(getCount());
        final CustomApplication appContext = (CustomApplication) getContext().getApplicationContext();

        // While offline, a recycled view is never reused; a fresh page layout is inflated on every
        // call.
        if (convertView == null || !NetworkUtils.getInstance(getContext()).isOnline()) {
            convertView = LayoutInflater
                    .from(getContext()).inflate(R.layout.fragment_ressort, parent, false);

            holder = new Holder();
            holder.firstRessortItem = (TableRow) convertView.findViewById(R.id.first_ressort_item);
            holder.firstSeparator = (TableRow) convertView.findViewById(R.id.first_separator);
            holder.secondRessortItem = (TableRow) convertView.findViewById(R.id.second_ressort_item);
            holder.secondSeparator = (TableRow) convertView.findViewById(R.id.second_separator);
            holder.thirdRessortItem = (TableRow) convertView.findViewById(R.id.third_ressort_item);
            holder.pageCounter = (TextView) convertView.findViewById(R.id.currentPageCounter);
            holder.pageCount = (TextView) convertView.findViewById(R.id.currentPageCount);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        // position is zero-based, so the first page shows 1.
        holder.pageCounter.setText(String.valueOf(position + 1));
        holder.pageCount.setText(pageCount);

        for (int i = 0, l = currentRow.size(); i < l; i++) {
            final Article nextArticle = currentRow.get(i);
            switch (i) {
                case 0:
                    setupArticle(holder.firstRessortItem, nextArticle);
                    holder.firstRessortItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            View progressBar = holder.firstRessortItem.findViewById(R.id.progress);
                            showLoadingView(progressBar);
                            if (mArticleHasUpdated) {
                                ((LoaderCallback) mFragment).setUpdatedArticleOpened();
                            }
                            // Set before openArticle so that later binds do not mark this article
                            // as updated while it is open.
                            appContext.mTmpReadArticleNodeId = nextArticle.getArticleNodeId();
                            openArticle(position, 0);
                        }
                    });
                    break;
                case 1:
                    // Only the second separator is toggled. It is hidden again for single-article
                    // pages by the check below.
                    holder.secondSeparator.setVisibility(View.VISIBLE);
                    setupArticle(holder.secondRessortItem, nextArticle);
                    holder.secondRessortItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            View progressBar = holder.secondRessortItem.findViewById(R.id.progress);
                            showLoadingView(progressBar);
                            if (mArticleHasUpdated) {
                                ((LoaderCallback) mFragment).setUpdatedArticleOpened();
                            }
                            appContext.mTmpReadArticleNodeId = nextArticle.getArticleNodeId();
                            openArticle(position, 1);
                        }
                    });
                    break;
                case 2:
                    setupArticle(holder.thirdRessortItem, nextArticle);
                    holder.thirdRessortItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            View progressBar = holder.thirdRessortItem.findViewById(R.id.progress);
                            showLoadingView(progressBar);
                            if (mArticleHasUpdated) {
                                ((LoaderCallback) mFragment).setUpdatedArticleOpened();
                            }
                            appContext.mTmpReadArticleNodeId = nextArticle.getArticleNodeId();
                            openArticle(position, 2);
                        }
                    });
                    break;
            }

            // The check sits inside the loop and repeats on each pass with the same result. Pages
            // with one or two articles hide the unused rows, and setupArticle makes rows visible
            // again when a recycled view is reused for a full page.
            if (l == 1) {
                holder.secondRessortItem.setVisibility(View.INVISIBLE);
                holder.thirdRessortItem.setVisibility(View.INVISIBLE);
                holder.secondSeparator.setVisibility(View.INVISIBLE);
            } else if (l == 2) {
                holder.thirdRessortItem.setVisibility(View.INVISIBLE);
            }
        }
        return convertView;
    }

    /**
     * Binds one article row and resets its image to a 1×1 placeholder until a real image loads.
     */
    private void setupArticle(final TableRow row, final Article article) {
        row.setVisibility(View.VISIBLE);
        final ImageView imageView = (ImageView) row.findViewById(R.id.articleImage);
        final RessortItemView ressortItemView = (RessortItemView) row.findViewById(R.id.ressortItemView);

        final String imageUri = article.getFlipImageURL();
        final boolean hasArticleImage = !TextUtils.isEmpty(imageUri);

        imageView.setVisibility(View.VISIBLE);
        imageView.setImageResource(R.drawable.image_placeholder);

        ViewGroup.LayoutParams lp = imageView.getLayoutParams();
        // The image keeps this 1×1 size when the article has no image URL or the load fails; only
        // a successful load enlarges it.
        lp.height = 1;
        lp.width = 1;
        imageView.setLayoutParams(lp);

        if (hasArticleImage) {
            ImageLab.getInstance(getContext())
                    .load(imageUri)
                    .into(imageView, new ImageLab.Callback() {
                        @Override
                        public void onSuccess() {
                            // Resources are read only while the fragment is still added, because
                            // the callback can arrive after it has left.
                            if (mFragment != null && mFragment.isAdded()) {
                                ViewGroup.LayoutParams lp = imageView.getLayoutParams();
                                DisplayMetrics metrics = mFragment.getResources().getDisplayMetrics();
                                // Converted with the screen density. At density 2.0, the 90 dp ×
                                // 120 dp image becomes 180 × 240 px.
                                lp.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90f, metrics);
                                lp.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120f, metrics);
                                imageView.setLayoutParams(lp);
                                ressortItemView.invalidate();
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            System.gc();
                        }
                    });
        }

        ressortItemView.setTitle(Html.fromHtml(
                article.getTitle()
        ));
        ressortItemView.setSubTitle(Html.fromHtml(
                article.getSubTitle()
        ));
        ressortItemView.setTeaser(
                Html.fromHtml(article.getTeaserText())
        );

        // Articles with an empty subtitle skip the updated check and are shown as not updated.
        ressortItemView.setUpdated(false);
        if (!TextUtils.isEmpty(article.getSubTitle())) {
            DateTime sourceUpdatedDateTime = article.getSourceUpdatedDateTime();
            long timeStampLastRead = CachePreferences.getInstance(getContext())
                    .getTimeStampLastRead(article.getCompleteURLToJSON());

            DateTime lastReadDateTime = null;
            // A value of 0 or less is treated as never read, so such an article is never marked
            // updated.
            if (timeStampLastRead > 0L) {
                lastReadDateTime = new DateTime(timeStampLastRead);
            }

            CustomApplication appContext = (CustomApplication) getContext()
                    .getApplicationContext();

            String idArticleBeingRead = appContext.mTmpReadArticleNodeId;

            // Example: last read at 1000 ms and source updated at 2000 ms marks the article as
            // updated, unless it is the one recorded as currently being read.
            if (lastReadDateTime != null && sourceUpdatedDateTime != null
                    && lastReadDateTime.isBefore(sourceUpdatedDateTime)
                    && !TextUtils.equals(article.getArticleNodeId(), idArticleBeingRead)) {
                ressortItemView.setUpdated(true);
                mArticleHasUpdated = true;
            } else {
                ressortItemView.setUpdated(false);
            }
        }
    }

    private void openArticle(int position, int index) {
        // Example: page 2, third row (index 2) gives 2 × 3 + 2 = 8.
        selectedArticle = (position * 3) + index;

        // onAllowed reads the selectedArticle field when authentication finishes, not the value
        // captured at the click.
        Authenticator.OnAuthenticationFinished listener = new Authenticator.OnAuthenticationFinished() {
            @Override
            public void onAllowed(Context context) {
                ((LoaderCallback) mFragment).loadArticle(selectedArticle,
                        context, mArticleHasUpdated);
            }

            @Override
            public void onNotAllowed() {
                AuthActivity.openUniversalScreen(getContext(), -1,
                        this);
            }
        };
        final Article article = getItem(position).get(index);
        // Access is checked for the tapped article's node id before the fragment is asked to load
        // it.
        Authenticator.getInstance(getContext()).checkSection(-1, listener,
                article.getArticleNodeId());
    }

    protected void showLoadingView(final View loadingView) {
        // Rows without a progress view are ignored.
        if (loadingView == null) {
            return;
        }
        // Fade the loading view in.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            loadingView.animate()
                    .alpha(1f)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            loadingView.setVisibility(View.VISIBLE);
                        }
                    })
                    .start();
        } else {
            loadingView.setVisibility(View.VISIBLE);
        }
        loadingView.setVisibility(View.VISIBLE);
    }

    /**
     * Views looked up once per inflated page and stored as its tag, so recycled pages skip the
     * findViewById calls.
     */
    private class Holder {
        TextView pageCount;

        TextView pageCounter;

        TableRow firstRessortItem;
        TableRow firstSeparator;

        TableRow secondRessortItem;
        TableRow secondSeparator;

        TableRow thirdRessortItem;
    }
}

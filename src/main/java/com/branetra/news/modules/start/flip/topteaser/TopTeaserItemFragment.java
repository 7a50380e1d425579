/*
 * Shows one top-teaser article as its own fragment, using the same item layout and click flow as
 * the pager adapter. newInstance puts the article, its position and the whole Ressort into the
 * arguments, and onAttach reads them back before any view is built. onCreateView fills subtitle,
 * title, image and shadow. It also wires a click that runs the Authenticator section check, and
 * only an allowed result reaches loadArticle to open ArticlePagerActivity. The position to open is
 * also written to CustomApplication.loadArticleWithPosition when there is no activity, and that
 * value is saved under OPEN_ARTICLE_POSITION_STATE.
 */
package com.branetra.news.modules.start.flip.topteaser;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.branetra.auth.Authenticator;
import com.branetra.auth.activity.AuthActivity;
import com.branetra.news.CustomApplication;
import com.branetra.news.R;
import com.branetra.news.basic.fragments.BaseFragment;
import com.branetra.news.model.Article;
import com.branetra.news.model.Ressort;
import com.branetra.news.modules.article.ArticlePagerActivity;
import com.branetra.news.utils.cache.Cache;
import com.branetra.news.utils.image.ImageLab;
import com.branetra.news.utils.text.Filter;

import java.io.File;

public class TopTeaserItemFragment extends BaseFragment {
    public static final String OPEN_ARTICLE_POSITION_STATE = "OPEN_ARTICLE_POSITION_STATE";
    private static final String ARG_ARTICLE = "ARG_ARTICLE";
    private static final String ARG_POSITION = "ARG_POSITION";
    private static final String ARG_TOP_TEASERS = "ARG_TOP_TEASERS";
    private static final String TAG = "TopTeaserItemFragment";
    Article mArticle;
    int mPosition;
    private ImageView mImageView;
    private TextView mTextViewArticleTitle;
    private Ressort mTopTeasers;
    private ImageView mShadow;
    private View mLoadingView;
    private Authenticator.OnAuthenticationFinished mAuthCallback;


    public TopTeaserItemFragment() {
        super();
    }

    public static Fragment newInstance(Article article, int position, Ressort topTeasers) {
        Fragment fragment = new TopTeaserItemFragment();
        Bundle args = new Bundle();

        args.putParcelable(ARG_ARTICLE, article);
        args.putInt(ARG_POSITION, position);
        args.putParcelable(ARG_TOP_TEASERS, topTeasers);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Reading the arguments in onAttach sets mArticle before onCreateView, which reads it
        // without a null check.
        mArticle = getArguments().getParcelable(ARG_ARTICLE);
        mPosition = getArguments().getInt(ARG_POSITION);
        mTopTeasers = getArguments().getParcelable(ARG_TOP_TEASERS);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v;

        v = inflater.inflate(R.layout.fragment_top_teaser_item, container, false);
        if(v == null)
            return null;

        mLoadingView = v.findViewById(R.id.progress);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new callback replaces the field on each click. On refusal it opens the auth
                // screen from the current activity and passes itself along.
                mAuthCallback = new Authenticator.OnAuthenticationFinished() {
                    @Override
                    public void onAllowed(Context context) {
                        loadArticle(context);
                    }

                    @Override
                    public void onNotAllowed() {
                        AuthActivity.openUniversalScreen(getActivity(), -1, this);
                    }
                };
                Authenticator.getInstance(getActivity()).checkSection(-1, mAuthCallback, mArticle.getArticleNodeId());
            }
        });

        TextView subTitleTextView = (TextView) v.findViewById(R.id.topTeaserSubTitle);
        String subTitle = mArticle.getFormattedSubTitle(true);
        if(!subTitle.isEmpty()){
            subTitleTextView.setText(subTitle);
        } else {
            subTitleTextView.setVisibility(View.GONE);
        }

        mTextViewArticleTitle = (TextView) v.findViewById(R.id.topTeaserArticleTitle);
        // As in the adapter, the title shows only if the inflated TextView is empty and the
        // formatted title is non-empty. It is filled from the filtered raw title, otherwise
        // hidden.
        if(TextUtils.isEmpty(mTextViewArticleTitle.getText()) && !mArticle.getFormattedTitle().isEmpty() ){
            mTextViewArticleTitle.setText(Filter.filterString(mArticle.getTitle()));
        }else {
            mTextViewArticleTitle.setVisibility(View.GONE);
        }


        // img
        mImageView = (ImageView) v.findViewById(R.id.topTeaserItemImageView);
        mShadow = (ImageView)v.findViewById(R.id.shadow);
        // Without an image URL, the shadow keeps its layout visibility and the title keeps its
        // layout colour. With one, both are switched for text over an image.
        if (!TextUtils.isEmpty(mArticle.getFlipImageURL())) {
            ImageLab il = ImageLab.getInstance(getActivity());
            // A cached file for the URL is preferred. fit and centerCrop scale the image to the
            // view's size, and the fallback picture shows if loading fails.
            File f = Cache.getInstance(getActivity()).getFileFromCache(mArticle.getFlipImageURL());
            if (f != null && f.exists()) {
                il.load(f).error(R.drawable.fallback_picture).fit().centerCrop().into(mImageView);
                mShadow.setVisibility(View.VISIBLE);
                mTextViewArticleTitle.setTextColor(Color.WHITE);
            } else {
                il.load(mArticle.getFlipImageURL()).error(R.drawable.fallback_picture).fit().centerCrop().into(mImageView);
                mShadow.setVisibility(View.VISIBLE);
                mTextViewArticleTitle.setTextColor(Color.WHITE);
            }
        }
        return v;
    }

    private void loadLocalImage(File f) {
        ImageLab il = ImageLab.getInstance(getActivity());
        // Loads from a file URI built from the absolute path, with no fallback picture on error.
        il.load("file://" + f.getAbsolutePath()).fit().centerCrop().into(mImageView);
    }

    private void loadWithPicasso(String url){
        ImageLab il = ImageLab.getInstance(getActivity());
        // onError leaves the view to the fallback picture without switching the shadow or the
        // title colour.
        il.load(url).error(R.drawable.fallback_picture).fit().centerCrop().into(mImageView, new ImageLab.Callback() {
            @Override
            public void onSuccess() {
                mShadow.setVisibility(View.VISIBLE);
                mTextViewArticleTitle.setTextColor(Color.WHITE);
            }

            @Override
            public void onError(Exception e) {

            }
        });
        // The shadow and white title are also set straight away, before the load finishes, so
        // onSuccess only repeats them.
        mShadow.setVisibility(View.VISIBLE);
        mTextViewArticleTitle.setTextColor(Color.WHITE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the application-wide pending position, not this fragment's mPosition.
        outState.putInt(OPEN_ARTICLE_POSITION_STATE, CustomApplication.loadArticleWithPosition.get());
        super.onSaveInstanceState(outState);
    }

    private void loadArticle(Context context) {
        // Without an activity, or once detached, startActivity is not called. The position is only
        // stored in CustomApplication.loadArticleWithPosition.
        if (getActivity() == null || isDetached()) {
            CustomApplication.loadArticleWithPosition.set(mPosition);
        } else {
            Intent intent = new Intent(context, ArticlePagerActivity.class);
            intent.putExtra("EXTRA_RESSORT", mTopTeasers);
            intent.putExtra("EXTRA_POSITION", mPosition);
            // Unlike the adapter, no action bar title extra is sent, only the Ressort and
            // position.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(intent);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    protected void showLoadingView(final View v) {
        // A null view is ignored.
        if (v == null)
            return;
        // Both branches end with the view visible. The animated branch fades alpha to 1, and the
        // final call makes it visible at once regardless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            v.animate().alpha(1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    v.setVisibility(View.VISIBLE);
                }
            }).start();
        } else {
            v.setVisibility(View.VISIBLE);
        }

        v.setVisibility(View.VISIBLE);
    }

    @Override
    protected String getName() {
        return TAG;
    }
}

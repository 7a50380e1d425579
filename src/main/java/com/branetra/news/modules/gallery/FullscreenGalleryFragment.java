/*
 * Shows a gallery's images full screen in a pager, one FullscreenGalleryItemFragment per image.
 * The gallery comes from saved state or the intent, either as a parcelled Gallery or as a file
 * name loaded by GalleryFetcherTask; both routes end in mOnGalleryLoaded, which stores it and
 * calls setupAdapter. setupAdapter can run before the view exists, for a gallery passed directly,
 * or after it, for an async fetch, so it is also called from onViewCreated and only acts when both
 * the pager and the gallery exist. The loading overlay is hidden once an adapter with images is
 * set.
 */
package com.branetra.news.modules.gallery;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.branetra.basic.DialogSimpleActivity;
import com.branetra.news.R;
import com.branetra.news.model.Gallery;
import com.branetra.news.model.Image;
import com.branetra.news.modules.article.CustomViewPager;
import com.branetra.news.modules.tracking.TrackingUtils;
import com.branetra.news.utils.cache.GalleryFetcherTask;

import java.util.ArrayList;
import java.util.List;

public class FullscreenGalleryFragment extends Fragment {

    public static final String ARG_FILE_NAME = "ARG_FILE_NAME";
    public static final String ARG_GALLERY = "ARG_GALLERY";
    public static final String ARG_POSITION = "ARG_POSITION";

    private static final String TAG = "FullscreenGalleryFragment";

    /**
     * Static and public, overwritten each time a gallery loads, so it holds the headline of the
     * most recently loaded gallery across instances.
     */
    public static String GALLERY_TITLE;

    private CustomViewPager mPager;
    private Gallery mGallery;
    private GalleryFetcherTask mGalleryFetcherTask;
    private int mPosition;

    private MyFragmentStatePagerAdapter mAdapter;

    private FrameLayout mLoadingLayout;
    private View mLoadingView;

    private ImageViewPagerCallback mCallback;

    public static FullscreenGalleryFragment newInstance() {
        return new FullscreenGalleryFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host activity must implement ImageViewPagerCallback, or this cast throws.
        mCallback = (ImageViewPagerCallback) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mCallback = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getActivity().getIntent();
        String galleryFileName = intent.getStringExtra(ARG_FILE_NAME);
        mGallery = intent.getParcelableExtra(ARG_GALLERY);
        mPosition = intent.getIntExtra(ARG_POSITION, 0);

        // Saved state replaces the intent values. onSaveInstanceState never stores the file name,
        // so after a restore the intent's file name is fetched again unless a gallery was saved.
        if (savedInstanceState != null) {
            galleryFileName = savedInstanceState.getString(ARG_FILE_NAME, galleryFileName);
            mGallery = savedInstanceState.getParcelable(ARG_GALLERY);
            mPosition = savedInstanceState.getInt(ARG_POSITION, mPosition);
        }

        // A gallery already at hand goes straight to the callback. The view does not exist yet, so
        // setupAdapter returns early and onViewCreated builds the adapter later.
        if (mGallery != null) {
            mOnGalleryLoaded.oneFetched(mGallery);
        } else if (galleryFileName != null) {
            mGalleryFetcherTask = new GalleryFetcherTask(getActivity(), mOnGalleryLoaded, false);
            mGalleryFetcherTask.execute(galleryFileName);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Position is saved only together with a loaded gallery.
        if (mGallery != null) {
            outState.putParcelable(ARG_GALLERY, mGallery);
            outState.putInt(ARG_POSITION, mPosition);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_pager, container, false);

        mLoadingLayout = view.findViewById(R.id.loadingContainer);
        // setup loading
        mLoadingView = inflater.inflate(R.layout.progress_container, null);
        mLoadingView.setBackgroundColor(getResources().getColor(android.R.color.white));
        mLoadingLayout.addView(mLoadingView);

        mPager = view.findViewById(R.id.pager);
        // Keeps up to three pages on each side of the current one alive.
        mPager.setOffscreenPageLimit(3);
        // mAdapter is still null on a first creation; setupAdapter replaces it once the gallery is
        // known.
        mPager.setAdapter(mAdapter);

        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // onPageScrolled reports the leftmost visible page during a drag, so mPosition
                // follows the swipe and is what gets saved and restored.
                mPosition = position;
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupAdapter();
    }

    private void setupAdapter() {
        if (getActivity() != null && mPager != null) {
            if (mGallery != null) {
                // A gallery without images leaves the pager empty, and the loading view stays up.
                if (mGallery.getImages() == null) {
                    mPager.setAdapter(null);
                } else {
                    TrackingUtils.getTracker(getActivity()).trackView(R.string.tracking_view_gallery,
                            mGallery.getHeadline());

                    mAdapter = new MyFragmentStatePagerAdapter(getChildFragmentManager(), mGallery.getImages());
                    mPager.setAdapter(mAdapter);
                    // Restores the page from the intent or from saved state.
                    mPager.setCurrentItem(mPosition);

                    hideLoadingView();
                }
            }
        }
    }

    protected void hideLoadingView() {
        if (mLoadingView == null) {
            return;
        }

        // Fades the spinner out on API 14 and above, and hides it immediately on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            mLoadingView.animate().alpha(0)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            mLoadingView.setVisibility(View.GONE);
                        }
                    })
                    .start();
        } else {
            mLoadingView.setVisibility(View.GONE);
        }

        mLoadingLayout.setVisibility(View.GONE);

        mPager.setVisibility(View.VISIBLE);
    }

    GalleryFetcherTask.Callback mOnGalleryLoaded = new GalleryFetcherTask.Callback() {

        @Override
        public void oneFetched(Gallery gallery) {

            // A fragment that has left its activity drops the result. A null gallery means the
            // fetch failed; the host is cast to DialogSimpleActivity to show the download-failed
            // alert.
            if (getActivity() == null) {
                return;
            }
            if (gallery == null) {
                ((DialogSimpleActivity) getActivity()).openAlertDialog(R.string.title_info,
                        R.string.downloadFailed, R.string.message_gallery, R.string.empty);
                return;
            }

            mGallery = gallery;
            GALLERY_TITLE = mGallery.getHeadline();

            setupAdapter();
        }

        @Override
        public void allFetched(List<Gallery> galleries) {

        }
    };

    private class MyFragmentStatePagerAdapter extends FragmentStatePagerAdapter {

        ArrayList<Image> mItems;

        public MyFragmentStatePagerAdapter(FragmentManager fm, List<Image> images) {
            super(fm);

            mPager.setCurrentItem(mPosition);

            // The adapter copies the image list into its own list.
            mItems = new ArrayList<>();
            mItems.addAll(images);
            notifyDataSetChanged();
        }

        @Override
        public Fragment getItem(int index) {
            // An index past the end falls back to the first image. Positions are passed 1-based
            // with the total, so index 0 of 5 images becomes 1 of 5.
            return FullscreenGalleryItemFragment.newInstance(mItems.size() > index ?
                            mItems.get(index) : mItems.get(0),
                    index + 1, mItems.size());
        }

        @Override
        public int getCount() {
            return mItems == null ? 0 : mItems.size();
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Forwards the new orientation to the host activity; mCallback is null after onDetach.
        mCallback.onConfigurationChanged(newConfig.orientation);
    }

    /**
     * Implemented by the hosting activity to receive orientation changes.
     */
    public interface ImageViewPagerCallback {
        void onConfigurationChanged(int mode);
    }
}

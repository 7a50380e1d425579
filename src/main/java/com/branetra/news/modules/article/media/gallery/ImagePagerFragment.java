/*
 * Shows an article's gallery as a swipeable pager of images, each with its position, the image
 * count and a caption. A tap opens the full-screen gallery at the tapped image. newInstance puts
 * the gallery and the article position into the arguments, onCreate reads them back, and the
 * adapter builds each page from the gallery's images. While a finger is on the pager it posts
 * OnViewPagerEvent(true) on the default EventBus, and false when the gesture ends, so a listener
 * can leave the swipe to this pager.
 */
package com.branetra.news.modules.article.media.gallery;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.branetra.news.R;
import com.branetra.news.model.Gallery;
import com.branetra.news.model.Image;
import com.branetra.news.modules.article.ArticleFragment;
import com.branetra.news.modules.gallery.FullscreenGalleryActivity;
import com.branetra.news.utils.image.ImageLab;

import de.greenrobot.event.EventBus;

/**
 * The first gallery of an article, shown as a pager at the top of the article. Swipes on it page
 * through the images (the article pager is told to keep out of them), a tap opens the gallery full
 * screen at the tapped image.
 */
public class ImagePagerFragment extends Fragment {

    /**
     * Argument keys: newInstance writes under these strings and onCreate reads under the same
     * ones.
     */
    private static final String ARG_GALLERY = "ARG_GALLERY";
    private static final String ARG_POSITION = "ARG_POSITION";

    private Gallery mGallery;
    private int mArticlePosition;

    /**
     * Use this instead of the constructor, because the arguments Bundle is kept when the system
     * recreates the fragment, while fields set directly are not.
     */
    public static Fragment newInstance(Gallery gallery, int articlePosition) {
        Fragment fragment = new ImagePagerFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_GALLERY, gallery);
        args.putInt(ARG_POSITION, articlePosition);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the arguments set by newInstance. Without them getArguments() is null and this
        // line throws.
        mGallery = getArguments().getParcelable(ARG_GALLERY);
        mArticlePosition = getArguments().getInt(ARG_POSITION);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ViewPager pager = (ViewPager) inflater.inflate(R.layout.fragment_image_pager, container, false);
        pager.setAdapter(new ImageAdapter());
        pager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The masked action drops the pointer index. Only UP and CANCEL post false; every
                // other action, including MOVE and a second finger's POINTER_UP, posts true.
                int action = event.getActionMasked();
                EventBus.getDefault().post(new OnViewPagerEvent(
                        action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL));
                // Returning false leaves the event to the ViewPager, so swiping through the images
                // still works.
                return false;
            }
        });
        return pager;
    }

    private class ImageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // The page count follows the gallery's image list; an empty list gives no pages.
            return mGallery.getImages().size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so an identity check is
            // enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            Image image = mGallery.getImages().get(position);
            // Each page is inflated fresh and shows a 1-based number. For example, position 0 of 5
            // images shows "1" and "5".
            View view = LayoutInflater.from(container.getContext())
                    .inflate(R.layout.fragment_image_view_pager_item, container, false);
            ((TextView) view.findViewById(R.id.imagePosition)).setText(Integer.toString(position + 1));
            ((TextView) view.findViewById(R.id.imageCount)).setText(Integer.toString(getCount()));
            ((TextView) view.findViewById(R.id.caption)).setText(
                    ArticleFragment.generateCaptionText(image.getCopyright(), image.getCaption()));
            view.findViewById(R.id.copyright).setVisibility(View.GONE);
            String url = image.getImageUrl(getActivity());
            // No load starts for a null or empty URL, and the image view keeps whatever the layout
            // gives it.
            if (!TextUtils.isEmpty(url)) {
                ImageLab.getInstance(getActivity()).load(url).into((ImageView) view.findViewById(R.id.galleryImage));
            }
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is final and captured per page, so each page opens the full-screen
                    // gallery at its own image.
                    FullscreenGalleryActivity.open(getActivity(), mGallery, position);
                }
            });
            // The page must be added to the container here. destroyItem later removes this same
            // view.
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}

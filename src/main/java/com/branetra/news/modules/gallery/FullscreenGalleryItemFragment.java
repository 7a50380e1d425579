package com.branetra.news.modules.gallery;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.branetra.news.R;
import com.branetra.news.model.Image;
import com.branetra.news.utils.image.ImageLab;

import de.greenrobot.event.EventBus;

public class FullscreenGalleryItemFragment extends Fragment {

    private static final String ARG_IMAGE = "ARG_IMAGE";
    private static final String ARG_POSITION = "ARG_POSITION";
    private static final String ARG_COUNT = "ARG_COUNT";

    private View mTextTop;
    private View mTextBottom;
    private ImageCallback mImageCallback;

    private ImageView mImageView;

    private Image mImage;
    private int mPosition;
    private int mCount;

    /**
     * The activity holds the flag so that a page created later reads the current state in
     * onCreateView instead of starting from a default.
     */
    public interface ImageCallback {
        void toggleTextVisibleGlobal();
        boolean isTextVisibleGlobal();
    }

    /**
     * Position and count are later shown exactly as passed, so the caller chooses the numbering;
     * for example, position 3 and count 10 show as "3" and "10".
     */
    public static Fragment newInstance(Image image, int position, int count) {
        Fragment fragment = new FullscreenGalleryItemFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_IMAGE, image);
        args.putInt(ARG_POSITION, position);
        args.putInt(ARG_COUNT, count);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Casting throws ClassCastException when the host activity does not implement
        // ImageCallback.
        mImageCallback = ((ImageCallback) activity);
    }

    @Override
    public void onDetach() {
        mImageCallback = null;
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both branches use the same keys, because onSaveInstanceState writes its bundle with the
        // argument keys.
        if (savedInstanceState == null) {
            mImage = getArguments().getParcelable(ARG_IMAGE);
            mPosition = getArguments().getInt(ARG_POSITION);
            mCount = getArguments().getInt(ARG_COUNT);
        } else {
            mImage = savedInstanceState.getParcelable(ARG_IMAGE);
            mPosition = savedInstanceState.getInt(ARG_POSITION);
            mCount = savedInstanceState.getInt(ARG_COUNT);
        }

        // The fragment stays registered from onCreate until onDestroy, which is why onEvent checks
        // that it is still attached before it touches views.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(ARG_IMAGE, mImage);
        outState.putInt(ARG_POSITION, mPosition);
        outState.putInt(ARG_COUNT, mCount);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image_view_pager_item, container, false);

        mTextTop = view.findViewById(R.id.textTop);
        mTextBottom = view.findViewById(R.id.textBottom);
        TextView positionView = (TextView) view.findViewById(R.id.imagePosition);
        TextView countView = (TextView) view.findViewById(R.id.imageCount);
        TextView captionView = (TextView) view.findViewById(R.id.caption);
        TextView copyrightView = (TextView) view.findViewById(R.id.copyright);
        mImageView = (ImageView) view.findViewById(R.id.galleryImage);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The event carries the negated flag. If text is shown now (true), every page gets
                // false and hides its text, and the toggle then sets the activity's flag to false.
                boolean textVisible = mImageCallback.isTextVisibleGlobal();
                EventBus.getDefault().post(new OnTextVisibilityChangedEvent(!textVisible));

                mImageCallback.toggleTextVisibleGlobal();
            }
        });

        positionView.setText(Integer.toString(mPosition));
        countView.setText(Integer.toString(mCount));

        // The caption is parsed as HTML, so markup in it appears as styled text.
        captionView.setText(Html.fromHtml(mImage.getCaption()));
        copyrightView.setText("Quelle: "+mImage.getCopyright());

        // TextUtils.isEmpty covers both null and "", so the alias source is used whenever the
        // large URL is absent.
        String imageUrl = (TextUtils.isEmpty(mImage.getLargeImageUrl())) ? mImage.getAliasSource() : mImage.getLargeImageUrl();
        ImageLab.getInstance(getActivity()).load(imageUrl).into(mImageView);

        // Views keep their layout visibility unless the global flag is off, so a new page matches
        // pages that were hidden earlier.
        if (!mImageCallback.isTextVisibleGlobal()) {
            mTextTop.setVisibility(View.INVISIBLE);
            mTextBottom.setVisibility(View.INVISIBLE);
        }

        if (TextUtils.isEmpty(mImage.getCopyright())) {
            copyrightView.setVisibility(View.INVISIBLE);
        }

        return view;
    }

    public void onEvent(OnTextVisibilityChangedEvent event) {
        // Events that arrive when there is no activity, or after the fragment is detached, are
        // dropped.
        if (getActivity() == null || isDetached()) return;

        if (event.isVisible()) {
            mTextBottom.setVisibility(View.VISIBLE);
            mTextTop.setVisibility(View.VISIBLE);
        } else {
            mTextBottom.setVisibility(View.INVISIBLE);
            mTextTop.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}

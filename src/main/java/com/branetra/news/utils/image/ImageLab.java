package com.branetra.news.utils.image;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.branetra.news.utils.cache.Cache;
import com.branetra.news.utils.cache.CustomPicasso;
import com.branetra.news.utils.log.Log;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;

public class ImageLab {

    private static ImageLab INSTANCE;

    private Context mContext;

    private ImageLab(Context context) {
        mContext = context;
    }

    /**
     * Only the application context is kept, so the long-lived instance does not hold on to the
     * caller's Activity or other short-lived context.
     */
    public static ImageLab getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (ImageLab.class) {
                INSTANCE = new ImageLab(context.getApplicationContext());
            }
        }

        return INSTANCE;
    }

    /**
     * Chooses between the cached file and the remote URL: a cache entry whose file exists becomes
     * a local-only creator, and anything else loads the URL. A null URL yields a creator with no
     * source, so into() does nothing and no error image is shown.
     */
    public LabCreator load(String url) {
        if (url == null) {
            return new LabCreator(url, mContext);
        }

        // prefer a locally cached copy of the image
        File file = Cache.getInstance(mContext).getFileFromCache(url);
        if ((file != null) && file.exists()) {
            return new LabCreator(file.getAbsolutePath(), true, mContext);
        }

        return new LabCreator(url, mContext);
    }

    public LabCreator load(File imageFile) {
        return new LabCreator(imageFile, mContext);
    }

    public void cancelAll() {
        // This shuts down the shared CustomPicasso, which every creator uses.
        new LabCanceler().shutdownPicasso();
    }

    /**
     * Lets callers pass Picasso callbacks while depending only on ImageLab's type.
     */
    public interface Callback extends com.squareup.picasso.Callback {
    }

    private static class LabCanceler {
        private void shutdownPicasso() {
            CustomPicasso.shutdown();
        }
    }

    public static class LabCreator {

        private static final String TAG = "LabCreator";

        /**
         * Each constructor sets exactly one of the three sources; withPicasso checks the file
         * first, then the URL, then the local path.
         */
        private String mUrl = null;
        private String mLocalUrl = null;
        private File mImageFile = null;
        private ImageView mImageView = null;

        /**
         * Zero means no error placeholder; only positive resource ids are applied.
         */
        private int mErrorResource = 0;

        private boolean mFit;
        private boolean mCenterCrop;

        private Context mContext;
        private Picasso localPicasso;

        private LabCreator(String url, Context context) {
            mUrl = url;
            mContext = context;
            // The shared Picasso, which is used here only for local paths.
            localPicasso = CustomPicasso.get(mContext);
        }

        LabCreator(File imageFile, Context context) {
            mImageFile = imageFile;
            mContext = context;
            localPicasso = CustomPicasso.get(mContext);
        }

        /**
         * With onlyLocal false the path is treated as an ordinary URL, the same as with the
         * two-argument constructor.
         */
        private LabCreator(String localUrl, boolean onlyLocal, Context context) {
            if (onlyLocal) {
                mLocalUrl = localUrl;
            } else {
                mUrl = localUrl;
            }
            mContext = context;
            localPicasso = CustomPicasso.get(mContext);
        }

        public LabCreator error(int errorImage) {
            mErrorResource = errorImage;
            return this;
        }

        public LabCreator centerCrop() {
            mCenterCrop = true;
            return this;
        }

        public LabCreator fit() {
            mFit = true;
            return this;
        }

        public void into(ImageView imageView) {
            into(imageView, null);
        }

        /**
         * Any exception from building or starting the request is logged and swallowed, and in that
         * case the callback is never invoked.
         */
        public void into(ImageView imageView, Callback callback) {
            mImageView = imageView;

            try {
                withPicasso(callback);
            } catch (Exception e) {
                Log.e(TAG, "Error while loading image", e);
            }
        }

        private void withPicasso(Callback callback) {
            RequestCreator requestCreator;

            if (mImageFile != null) {
                requestCreator = CustomPicasso.get(mContext).load(mImageFile);
            } else if (!TextUtils.isEmpty(mUrl)) {
                requestCreator = CustomPicasso.get(mContext).load(mUrl);
            } else if (!TextUtils.isEmpty(mLocalUrl)) {
                // A local file is read afresh each time and kept out of the shared memory cache.
                requestCreator = localPicasso.load("file://" + mLocalUrl).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE);
            } else {
                // With no usable source nothing is loaded, and the ImageView keeps its current
                // content.
                return;
            }

            if (mErrorResource > 0) {
                requestCreator.error(mErrorResource);
            }

            if (mFit) {
                requestCreator.fit();
                // Picasso crops only to a known size, so centerCrop() takes effect with fit().
                if (mCenterCrop) {
                    requestCreator.centerCrop();
                }
            }

            if (callback == null) {
                requestCreator.into(mImageView);
            } else {
                requestCreator.into(mImageView, callback);
            }
        }

    }

}

/*
 * Full-screen gallery screen hosting one FullscreenGalleryFragment. The static open methods start
 * it with either a gallery file name or a Gallery object, plus a start page that defaults to 0. It
 * also holds the caption-visibility flag shared by all item fragments through ImageCallback, so
 * toggling captions on one page affects every page.
 */
package com.branetra.news.modules.gallery;

import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.branetra.basic.SingleFragmentSimpleActivity;
import com.branetra.news.model.Gallery;
import com.branetra.news.utils.image.ImageLab;

import java.util.concurrent.atomic.AtomicBoolean;

public class FullscreenGalleryActivity extends SingleFragmentSimpleActivity implements
        FullscreenGalleryItemFragment.ImageCallback,
        FullscreenGalleryFragment.ImageViewPagerCallback {

    /**
     * Captions start visible and the flag lasts as long as the activity does.
     */
    private AtomicBoolean mTextVisible = new AtomicBoolean(true);

    public static void open(Context context, String galleryFileName, int position) {
        Intent intent = new Intent(context, FullscreenGalleryActivity.class);
        // The file name is wrapped into a JSON file name; for example "123" becomes
        // "gallery_123.json".
        intent.putExtra(FullscreenGalleryFragment.ARG_FILE_NAME, "gallery_" + galleryFileName + ".json");
        intent.putExtra(FullscreenGalleryFragment.ARG_POSITION, position);
        // NEW_TASK lets callers start the screen from a non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

        // ImageLab's queued work is cancelled right after the start request.
        ImageLab.getInstance(context).cancelAll();
    }

    public static void open(Context context, String galleryFileName) {
        open(context, galleryFileName, 0);
    }

    public static void open(Context context, Gallery gallery, int position) {
        Intent intent = new Intent(context, FullscreenGalleryActivity.class);
        intent.putExtra(FullscreenGalleryFragment.ARG_GALLERY, gallery);
        intent.putExtra(FullscreenGalleryFragment.ARG_POSITION, position);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

        ImageLab.getInstance(context).cancelAll();
    }

    public static void open(Context context, Gallery gallery) {
        open(context, gallery, 0);
    }

    @Override
    public Fragment createFragment() {
        return FullscreenGalleryFragment.newInstance();
    }

    @Override
    public boolean isTextVisibleGlobal() {
        return mTextVisible.get();
    }

    @Override
    public void toggleTextVisibleGlobal() {
        boolean val = mTextVisible.get();
        mTextVisible.set(!val);
    }

    /**
     * Orientation changes reported by the fragment are ignored here.
     */
    @Override
    public void onConfigurationChanged(int mode) {
        // do nothing
    }
}

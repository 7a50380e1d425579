/*
 * Resolves the Erasmo server URI, either from a static override or from the build's environment
 * string resource, and pads bitmaps by drawing them onto a larger, filled canvas. currentMode is
 * static state shared by every getErasmoURI call.
 */
package com.branetra.auth.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.branetra.auth.utils.pass.IErasmoURI;
import com.branetra.news.R;
import com.branetra.news.utils.log.Log;

public class CommonUtils implements IErasmoURI {

    private static final String TAG = "CommonUtils";
    /**
     * While this stays "DEFAULT", getErasmoURI reads resources; any other value is returned as the
     * URI itself.
     */
    private static String currentMode = "DEFAULT";

    public static final int PADDING_TOP = 0;
    public static final int PADDING_BOTTOM = 1;

    public static String getErasmoURI(Context ctx) {

        Log.w(TAG, "Erasmo: " + currentMode);

        if (!currentMode.equals("DEFAULT")) {

            return currentMode;

        }

        // "test" and "development" map to their own URL resources; any other environment value
        // falls back to erasmoUrl.
        String env = ctx.getString(R.string.environment);

        if (env.equals("test")) {

            return ctx.getString(R.string.erasmoUrlTest);

        }
        else if (env.equals("development")) {

            return ctx.getString(R.string.erasmoUrlDev);

        }

        return ctx.getString(R.string.erasmoUrl);

    }

    public static Bitmap bitmapPadding(Bitmap src, int paddingX, int paddingY, Context ctx) {
        // Pads with white and puts the vertical padding above the image.
        return bitmapPadding(src, paddingX, paddingY, android.R.color.white, ctx, PADDING_TOP);
    }

    public static Bitmap bitmapPadding(Bitmap src, int paddingX, int paddingY, int paddingColor, Context ctx, int position) {

        // The output grows by the padding amounts, e.g. 100x50 with paddingX 10 and paddingY 20
        // gives 110x70.
        Bitmap ret = Bitmap.createBitmap(src.getWidth() + paddingX, src.getHeight() + paddingY, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(ret);

        // paddingColor is a color resource id, resolved through the context, not an ARGB value.
        canvas.drawColor(ctx.getResources().getColor(paddingColor));
        // The x offset is paddingX, so horizontal padding lands on the left; any position other
        // than PADDING_TOP draws at y 0, leaving the padding at the bottom.
        canvas.drawBitmap(src, paddingX, position == PADDING_TOP ? paddingY : 0, null);

        return ret;

    }

}

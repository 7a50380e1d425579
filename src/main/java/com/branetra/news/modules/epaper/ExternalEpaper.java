package com.branetra.news.modules.epaper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.branetra.news.R;
import com.branetra.news.utils.MiscUtils;

/**
 * The e-paper is read in its own app: the drawer's e-paper section starts it when it is installed
 * and otherwise offers it in the store.
 */
public class ExternalEpaper {

    /**
     * @return true when the e-paper app was started
     */
    public static boolean open(final Context context) {
        final boolean[] opened = {true};
        MiscUtils.getInstance(context).startAppIfInstalled(R.string.epaper_package_name, new MiscUtils.OnFailedListener() {
            @Override
            public void onNotInstalled() {
                opened[0] = false;
                Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="
                        + context.getString(R.string.epaper_package_name)));
                store.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(store);
            }

            @Override
            public void onStartingAppFailed() {
                opened[0] = false;
            }
        });
        return opened[0];
    }
}

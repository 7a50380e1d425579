package com.branetra.news.modules.tracking;

import android.content.Context;

import com.branetra.news.GlobalSettings;
import com.branetra.news.model.ProductInfo;
import com.branetra.news.model.TransactionInfo;
import com.branetra.news.utils.log.Log;

/**
 * The app's usage tracking: page views, events and purchases, each written as one hit to the log
 * under the tag "NewscloudTracker", and only while tracking is on in GlobalSettings (the user's
 * choice, stored by toggleTracking).
 */
public class NewscloudTracker {

    private static final String TAG = "NewscloudTracker";

    private final Context mContext;

    NewscloudTracker(Context context) {
        mContext = context;
    }

    /**
     * Stores the user's choice; from now on hits are sent only when enabled.
     */
    public void toggleTracking(boolean enabled) {
        GlobalSettings.getInstance(mContext).storeTrackingState(enabled);
    }

    public void trackView(int viewName) {
        send("view", mContext.getString(viewName));
    }

    public void trackView(int viewName, String detail) {
        send("view", mContext.getString(viewName), detail);
    }

    /**
     * @param code 10 when tracking was switched on, 11 when off
     */
    public void trackView(int viewName, int code, String label) {
        send("view", mContext.getString(viewName), String.valueOf(code), label);
    }

    public void trackView(String viewName, String url, String headline, String source) {
        send("view", viewName, url, headline, source);
    }

    public void trackEvent(int category, int action, int label) {
        send("event", mContext.getString(category), mContext.getString(action), mContext.getString(label));
    }

    public void trackEvent(int category, int action, int label, long value) {
        send("event", mContext.getString(category), mContext.getString(action), mContext.getString(label),
                String.valueOf(value));
    }

    public void trackEcommerceEvent(TransactionInfo transaction) {
        if (transaction == null) {
            return;
        }
        send("transaction", transaction.getTransId(), transaction.getAffiliation(),
                String.valueOf(transaction.getOrderTotal()), String.valueOf(transaction.getTaxTotal()));
        if (transaction.getProducts() != null) {
            for (ProductInfo product : transaction.getProducts()) {
                send("item", transaction.getTransId(), product.getName(), product.getCategory(),
                        String.valueOf(product.getTaxFreePrice()), String.valueOf(product.getQuantity()));
            }
        }
    }

    private void send(String type, String... parts) {
        if (!GlobalSettings.getInstance(mContext).isTrackingEnabled()) {
            return;
        }
        StringBuilder hit = new StringBuilder(type).append(':');
        for (int i = 0; i < parts.length; i++) {
            hit.append(i == 0 ? " " : " / ").append(parts[i]);
        }
        Log.i(TAG, hit.toString());
    }
}

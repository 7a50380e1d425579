/*
 * Singleton that the application context builds once, reading the navigation drawer string array
 * to map each drawer position to a profile id. checkSection decides whether a section may be shown
 * and reports through OnAuthenticationFinished. When an article id is given, the metered paywall
 * is asked first. If the paywall refuses, or no article id is given, the two-argument form always
 * reports allowed. Callbacks receive the application context held by the singleton.
 */
package com.branetra.auth;

import android.content.Context;

import com.branetra.auth.utils.MeteredPaywall;
import com.branetra.news.R;

import java.util.Arrays;
import java.util.List;

/**
 * Maps navigation positions to profile ids and decides whether a section may be shown.
 */
public class Authenticator {
    private static Authenticator instance;
    private static final String TAG = "Authenticator";

    /**
     * Fixed to the disabled mode; nothing in this class branches on it.
     */
    public static final int AUTH_MODE = AuthConstants.AUTH_MODE_DISABLED;

    public interface OnAuthenticationFinished {
        void onNotAllowed();
        void onAllowed(Context context);
    }

    Context mContext;

    // maps navigation positions to profile names
    private String[] mProfileMapping;

    /**
     * Each drawer entry is split on a literal "|". Only entries with exactly three fields map to
     * their third field, so "a|b|c" maps to "c", while "a|b" or "a|b|c|d" maps to "".
     */
    private Authenticator(Context context){
        mContext = context;
        String[] items = mContext.getResources().getStringArray(R.array.navigation_drawer_items);
        mProfileMapping = new String[items.length];
        for(int i = 0; i < items.length; i++){
            String[] parts = items[i].split("\\|");
            List<String> itemParts = Arrays.asList(parts);
            if(itemParts.size() != 3 || (itemParts.get(0).startsWith("*") && itemParts.get(0).startsWith("#"))){
                mProfileMapping[i] = "";
            }else{
                mProfileMapping[i] = itemParts.get(2);
            }
        }
    }

    public static Authenticator getInstance(Context context) {
        if (instance == null) {
            // Holding the application context keeps the singleton from retaining an Activity.
            instance = new Authenticator(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The position must be within the drawer array length, or an ArrayIndexOutOfBoundsException is
     * thrown.
     */
    public String transformPositionIdToAuthId(int positionId){
        return mProfileMapping[positionId];
    }

    public void checkSection(int positionId, OnAuthenticationFinished callback, String articleId){
        MeteredPaywall paywall = MeteredPaywall.getInstance(mContext);
        // First check if the paywall allows the user to see the article,
        // otherwise fall back to the section check
        if(paywall.checkArticleAndCountIfAllowed(articleId)){
            callback.onAllowed(mContext);
        }else{
            checkSection(positionId, callback);
        }
    }

    /**
     * Always allows, whatever the position.
     */
    public void checkSection(int positionId, OnAuthenticationFinished callback){
        callback.onAllowed(mContext);
    }
}

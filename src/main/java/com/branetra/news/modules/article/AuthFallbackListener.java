/*
 * Receives the outcome of an authentication attempt for an article reached through
 * PageChangeListener. A grant is only logged. A refusal opens the universal login screen; if that
 * screen refuses again, the fragment's activity gets a back press, which leaves the article.
 */
package com.branetra.news.modules.article;

import android.content.Context;
import android.util.Log;

import com.branetra.auth.Authenticator;
import com.branetra.auth.activity.AuthActivity;

class AuthFallbackListener implements Authenticator.OnAuthenticationFinished {

    final PageChangeListener listener;

    AuthFallbackListener(PageChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAllowed(Context c) {
        Log.d("ArticlePagerFragment", "Allowed access to article after user entered credentials");
    }

    @Override
    public void onNotAllowed() {
        Log.d("ArticlePagerFragment", "Not allowed. Now what?");
        // leave the article if access is still refused on the login screen
        AuthActivity.openUniversalScreen(listener.fragment.getActivity(), -1, new Authenticator.OnAuthenticationFinished() {
            @Override
            public void onAllowed(Context c) {
            }

            @Override
            public void onNotAllowed() {
                listener.fragment.getActivity().onBackPressed();
            }
        });
    }
}

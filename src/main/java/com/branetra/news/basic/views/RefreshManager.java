package com.branetra.news.basic.views;

import android.content.Context;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.core.view.MenuItemCompat;

import com.branetra.news.R;

public class RefreshManager {
    private final MenuItem mRefreshItem;
    private final Animation mRotationAnimation;

    private boolean IS_REFRESH_IN_PROGRESS = false;

    public RefreshManager(Context context, final MenuItem refreshItem) {

        mRefreshItem = refreshItem;
        mRotationAnimation = AnimationUtils.loadAnimation(context, R.anim.rotate);

        mRotationAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(final Animation animation) {

            }

            @Override
            public void onAnimationRepeat(final Animation animation) {

                if (!IS_REFRESH_IN_PROGRESS) {

                    stopAnimation();
                }
            }

            @Override
            public void onAnimationEnd(final Animation animation) {

            }
        });

        IS_REFRESH_IN_PROGRESS = false;
        mRotationAnimation.setRepeatCount(Animation.INFINITE);
    }

    public void onRefreshStarted() {

        if (IS_REFRESH_IN_PROGRESS) {

            return;
        }

        IS_REFRESH_IN_PROGRESS = true;
        stopAnimation();
        MenuItemCompat.setActionView(mRefreshItem, R.layout.refresh_action_view);

        final View actionView = mRefreshItem.getActionView();
        if (actionView != null) {

            actionView.setVisibility(View.VISIBLE);
            actionView.startAnimation(mRotationAnimation);
        }
    }

    public void onRefreshDone() {

        IS_REFRESH_IN_PROGRESS = false;
    }

    public void stopAnimation() {

        final View actionView = mRefreshItem.getActionView();
        if (actionView == null) {

            return;
        }

        actionView.clearAnimation();
        actionView.setVisibility(View.GONE);

        MenuItemCompat.setActionView(mRefreshItem, null);
    }
}

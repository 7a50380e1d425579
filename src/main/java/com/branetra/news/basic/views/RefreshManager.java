/*
 * Animates a refresh menu item while a refresh runs. onRefreshStarted sets the flag, installs the
 * refresh_action_view action view and starts an endlessly repeating rotation. onRefreshDone only
 * clears the flag. At the next repeat, the animation listener sees the flag is false and calls
 * stopAnimation. That call clears the animation, hides the view and removes the action view, so
 * the spinner finishes its current turn before it disappears.
 */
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

    private boolean mRefreshInProgress = false;

    public RefreshManager(Context context, final MenuItem refreshItem) {

        mRefreshItem = refreshItem;
        mRotationAnimation = AnimationUtils.loadAnimation(context, R.anim.rotate);

        mRotationAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(final Animation animation) {

            }

            @Override
            public void onAnimationRepeat(final Animation animation) {

                // Example: if onRefreshDone is called halfway through a turn, the icon keeps
                // spinning until that cycle repeats, and then it is removed.
                if (!mRefreshInProgress) {

                    stopAnimation();
                }
            }

            @Override
            public void onAnimationEnd(final Animation animation) {

            }
        });

        mRefreshInProgress = false;
        // The repeat count is infinite, so only the repeat listener or an outside stopAnimation
        // call ends the spin.
        mRotationAnimation.setRepeatCount(Animation.INFINITE);
    }

    public void onRefreshStarted() {

        // A second start during a refresh is ignored, so the animation is not restarted.
        if (mRefreshInProgress) {

            return;
        }

        mRefreshInProgress = true;
        // Removes a spinner left by an earlier refresh whose last repeat has not fired yet, before
        // a fresh action view is installed.
        stopAnimation();
        MenuItemCompat.setActionView(mRefreshItem, R.layout.refresh_action_view);

        final View actionView = mRefreshItem.getActionView();
        // The action view can be null, for example if the layout could not be set. In that case
        // the flag stays true, but nothing spins.
        if (actionView != null) {

            actionView.setVisibility(View.VISIBLE);
            actionView.startAnimation(mRotationAnimation);
        }
    }

    public void onRefreshDone() {

        mRefreshInProgress = false;
    }

    public void stopAnimation() {

        final View actionView = mRefreshItem.getActionView();
        // Returns early when no action view is present, so repeated calls do nothing.
        if (actionView == null) {

            return;
        }

        actionView.clearAnimation();
        actionView.setVisibility(View.GONE);

        MenuItemCompat.setActionView(mRefreshItem, null);
    }
}

/*
 * ListFragment counterpart of BaseFragment that logs the same callbacks with the getName() tag.
 * onDetach also logs and then clears the child fragment manager. It does this with reflection on
 * Fragment's private mChildFragmentManager field, and any reflection failure is rethrown as a
 * RuntimeException.
 */
package com.branetra.news.basic.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.branetra.news.utils.log.Log;

import java.lang.reflect.Field;

/**
 * Base ListFragment which logs its lifecycle events
 *
 */
public abstract class BaseListFragment extends ListFragment {

    /**
     * Supplies the log tag. It is used from onAttach onward, so it must not depend on later state.
     */
    protected abstract String getName();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.v(getName(), "attached");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v(getName(), "destroyed");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(getName(), "view created");
        // ListFragment's superclass builds its default list layout here. This override only adds
        // the log line.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(getName(), "created");
    }

    @Override
    public void onDetach() {

        super.onDetach();
        Log.v(getName(), "detached");

        // Reset the child fragment manager through reflection
        try {
            // The field is private to Fragment, so it has to be looked up on Fragment.class, not
            // on this subclass. If the support library names it differently, NoSuchFieldException
            // is thrown and rethrown from onDetach.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            // This runs after super.onDetach(), so the field is null once every detach has
            // finished.
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);

        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}

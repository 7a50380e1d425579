/*
 * Shows the push categories as a list with a header and keeps it in step with the server. onCreate
 * restores a saved list, builds the adapter, starts a channel sync through GCMChannelClient and
 * starts GCM registration. The sync callback replaces the adapter contents; on success it also
 * writes the flags back to GlobalSettings. The registration result is kept in an AtomicBoolean,
 * which the adapter reads through GcmRegistrationCallback. The header is inflated in onCreateView
 * and attached in onActivityCreated, before the adapter is set.
 */
package com.branetra.news.modules.push;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.branetra.basic.DialogActionBarActivity;
import com.branetra.news.GlobalSettings;
import com.branetra.news.R;
import com.branetra.news.model.PushCategory;
import com.branetra.news.utils.log.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class GCMFragment extends ListFragment {

    private static final String TAG = "GCMFragment";
    /**
     * Global constants
     * Define a request code to send to Google Play services
     * This code is returned in Activity.onActivityResult
     */
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Bundle key under which the current category list is saved and restored.
     */
    private static final String SAVE_STATE_CATEGORIES = "SAVE_STATE_CATEGORIES";
    private View mHeader;
    private PushCategoryAdapter mAdapter;
    private ArrayList<PushCategory> mCategories = new ArrayList<PushCategory>();
    /**
     * False until registration reports success, and reset to false on failure.
     */
    private AtomicBoolean mGcmRegistrationFinished = new AtomicBoolean(false);

    GCMChannelClient.OnPushChannelsSynchronized mOnPushChannelsSynchronized = new GCMChannelClient.OnPushChannelsSynchronized() {
        @Override
        public void onSuccess(ArrayList<PushCategory> pushCategories) {
            // A screen already left takes no answer.
            if (getActivity() == null) {
                return;
            }
            mCategories = pushCategories;
            mAdapter.clear();
            mAdapter.addAll(mCategories);
            mAdapter.notifyDataSetChanged();

            // Only a successful sync writes the flags back; a failed one shows the stored list
            // without storing it again.
            updateAppSettings(pushCategories);
        }

        @Override
        public void onFailure(ArrayList<PushCategory> pushCategories, Throwable exception) {
            if (getActivity() == null) {
                return;
            }
            mCategories = pushCategories;
            mAdapter.clear();
            mAdapter.addAll(mCategories);
            mAdapter.notifyDataSetChanged();
            Toast.makeText(getActivity(), "Die Push-Kanäle konnten nicht synchronisiert werden", Toast.LENGTH_SHORT).show();
        }
    };

    GCMUtils.OnGCMRegistrationFinished onGCMRegistrationFinished = new GCMUtils.OnGCMRegistrationFinished() {
        @Override
        public void onSuccess() {
            Log.d(TAG, "Device registration for gcm succeed");
            mGcmRegistrationFinished.set(true);
        }

        @Override
        public void onFailure(int errorCode) {
            Log.d(TAG, "Device registration for gcm failed");
            mGcmRegistrationFinished.set(false);
            // A recoverable error shows the Play services dialog, whose result comes back with
            // PLAY_SERVICES_RESOLUTION_REQUEST; any other error opens an alert.
            if (GooglePlayServicesUtil.isUserRecoverableError(errorCode)) {
                GooglePlayServicesUtil.getErrorDialog(errorCode, getActivity(),
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.d(TAG, "This device is not supported.");
                ((DialogActionBarActivity) getActivity()).openAlertDialog(R.string.title_info, R.string.downloadFailedPlural, R.string.message_push, R.string.push_not_available);
            }
        }
    };

    private PushCategoryAdapter.GcmRegistrationCallback mGcmRegistrationCallback = new PushCategoryAdapter.GcmRegistrationCallback() {

        @Override
        public boolean isRegistered() {
            return mGcmRegistrationFinished.get();
        }
    };

    /**
     * Sets an empty argument bundle; the fragment reads no arguments.
     */
    public static ListFragment newInstance() {
        ListFragment f = new GCMFragment();

        Bundle b = new Bundle();
        f.setArguments(b);

        return f;
    }

    public void syncChannels() {
        GCMChannelClient.getInstance(getActivity()).getPushCategories(mOnPushChannelsSynchronized);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // The restored list is shown at once and stays until the sync answers.
            mCategories = savedInstanceState.getParcelableArrayList(SAVE_STATE_CATEGORIES);
        }

        // The adapter asks the registration callback whether GCM registration has finished.
        mAdapter = new PushCategoryAdapter(this, mCategories, mGcmRegistrationCallback);

        // load offsync categories onCreate
        GCMChannelClient.getInstance(getActivity()).getPushCategories(mOnPushChannelsSynchronized);

        // Registration starts again on every onCreate, including after a rotation.
        GCMUtils.getInstance(getActivity()).handleGCMInit(onGCMRegistrationFinished);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the list last received, so a recreated fragment shows it before the sync returns.
        outState.putParcelableArrayList(SAVE_STATE_CATEGORIES, mCategories);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.push, container, false);
        mHeader = inflater.inflate(R.layout.push_header, container, false);
        mHeader.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                getResources().getDimensionPixelSize(R.dimen.push_header_height)));
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The header is added before setListAdapter, which older ListView versions require.
        getListView().addHeaderView(mHeader);
        setListAdapter(mAdapter);
    }

    @Override
    public void onPause() {
        if (mAdapter != null) {
            // Cancels any pending adapter toast so that it does not appear after the screen is
            // left.
            mAdapter.cancelToast();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Example: [sport enabled, local disabled] stores {sport=true, local=false}. Duplicate names
     * keep the last flag.
     */
    void updateAppSettings(List<PushCategory> pushCategories) {
        GlobalSettings generalSettings = GlobalSettings.getInstance(getActivity());

        Map<String, Boolean> activeCategories = new HashMap<>();

        for (PushCategory category : pushCategories) {
            activeCategories.put(category.getName(), category.isEnabled());
        }

        generalSettings.storePushSettings(activeCategories);
    }
}

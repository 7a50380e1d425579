/*
 * Shows push categories as rows with a title and a checkbox, and turns each checkbox toggle into a
 * channel subscribe or unsubscribe request. A toggle first updates the category in mList. It then
 * goes to GCMChannelClient only if registration is reported and the network is online; otherwise
 * the checkbox is flipped back and a toast explains why. Results come back through onRegistered,
 * which saves settings, reverts rows on failure and hides the progress indicator the toggle turned
 * on.
 */
package com.branetra.news.modules.push;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.branetra.news.R;
import com.branetra.news.model.PushCategory;
import com.branetra.news.utils.network.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

public class PushCategoryAdapter extends ArrayAdapter<PushCategory> {

    private static final String TAG = "PushCategoryAdapter";

    /**
     * Static, so it is shared by every adapter instance. getView clears it while binding a row and
     * sets it afterwards, and onCheckedChanged only sends requests while it is true.
     */
    private static boolean initialized;

    /**
     * If this reports false, a toggle is undone and the push-not-available toast is shown instead
     * of sending a request.
     */
    public interface GcmRegistrationCallback {
        boolean isRegistered();
    }

    private final Fragment mFragment;
    private LayoutInflater mInflater = null;
    /**
     * Kept so that showing a new toast cancels the previous one, and so callers can cancel it
     * through cancelToast.
     */
    private Toast lastToast = null;
    private List<PushCategory> mList = new ArrayList<>();
    public GcmRegistrationCallback mGcmRegistrationCallback;

    public PushCategoryAdapter(Fragment fragment, List<PushCategory> objects, GcmRegistrationCallback callback) {
        super(fragment.getActivity(), R.layout.push_category_item, objects);
        mFragment = fragment;
        mInflater = LayoutInflater.from(fragment.getActivity());
        mGcmRegistrationCallback = callback;
        // The same list object given to the superclass is kept, so the in-place edits below act on
        // the data the adapter was built with.
        mList = objects;
    }

    public void cancelToast() {
        if (lastToast != null) {
            lastToast.cancel();
        }
    }

    // Only shows the toast while the fragment is still attached to an activity
    private void showToast(int message_id, int duration) {
        cancelToast();
        FragmentActivity activity = mFragment.getActivity();
        if (activity != null && !mFragment.isDetached()) {
            lastToast = Toast.makeText(activity, message_id, duration);
            lastToast.show();
        }
    }

    /////////////////////////////
    //
    // Main List View Adapter
    //
    /////////////////////////////

    static class ViewHolder {
        protected TextView title;
        protected CheckBox checkbox;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final PushCategory category = this.mList.get(position);

        View vi = view;
        final ViewHolder holder;

        // A null view means no recycled row is available, so a new row is inflated and its holder
        // is stored as the tag; otherwise the holder is read back from the tag.
        if (view == null) {
            holder = new ViewHolder();
            vi = mInflater.inflate(R.layout.push_category_item, null, false);
            holder.title = (TextView) vi.findViewById(R.id.label);
            holder.checkbox = (CheckBox) vi.findViewById(R.id.check);
            holder.checkbox.setOnCheckedChangeListener(null);
            vi.setTag(holder);
        } else {
            holder = (ViewHolder) vi.getTag();
        }

        initialized = false;

        holder.title.setText(category.getTitle());

        // A recycled row still carries the listener for its previous position, so it is cleared
        // before setChecked to keep that listener from changing the wrong category.
        holder.checkbox.setOnCheckedChangeListener(null);
        holder.checkbox.setChecked(category.isEnabled());

        holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                category.setEnabled(buttonView.isChecked());

                mList.set(position, category);

                // Toggles fire a request only when made by the user, not while the row is being
                // bound.
                if (initialized) {
                    ((AppCompatActivity) mFragment.getActivity())
                            .setSupportProgressBarIndeterminateVisibility(true);
                    // A null callback counts as registered, so only the network check applies.
                    if(mGcmRegistrationCallback != null && !mGcmRegistrationCallback.isRegistered()){
                        showToast(R.string.push_not_available, Toast.LENGTH_LONG);
                        // reset flips the checkbox back to its old state, writes that state into
                        // the category and hides the progress indicator.
                        reset(buttonView, isChecked);
                    } else if (NetworkUtils.getInstance(mFragment.getActivity()).isOnline()) {
                        // Sends the category name and its new state; the outcome arrives in
                        // onRegistered.
                        GCMChannelClient.getInstance(mFragment.getActivity())
                                .handleRegistration(category.getName(), isChecked, onRegistered);
                    } else {
                        showToast(R.string.noNetworkDialogMessage, Toast.LENGTH_LONG);
                        reset(buttonView, isChecked);
                    }
                }
            }

            private void reset(CompoundButton buttonView, boolean isChecked) {
                buttonView.setChecked(!isChecked);
                category.setEnabled(buttonView.isChecked());

                mList.set(position, category);
                ((AppCompatActivity) mFragment.getActivity())
                        .setSupportProgressBarIndeterminateVisibility(false);
            }
        });

        initialized = true;

        return vi;
    }

    /**
     * Each callback does nothing once the fragment has no activity or is detached. The fragment is
     * cast to GCMFragment, so the adapter must be built with one.
     */
    GCMChannelClient.OnPushChannelRegistrationChanged onRegistered =
            new GCMChannelClient.OnPushChannelRegistrationChanged() {

                @Override
                public void onAdded(String entityId) {
                    if (mFragment.getActivity() != null && !mFragment.isDetached()) {
                        ((GCMFragment) mFragment).updateAppSettings(mList);
                        showToast(R.string.category_added, Toast.LENGTH_SHORT);
                        ((AppCompatActivity) mFragment.getActivity()).setSupportProgressBarIndeterminateVisibility(false);
                    }
                }

                @Override
                public void onFailure(Throwable throwable, boolean isAdded, String entityId) {
                    if (mFragment.getActivity() != null && !mFragment.isDetached()) {
                        // Without an entity id there is no row to fix, so all channels are synced
                        // again. Otherwise each category with that name is set back: a failed add
                        // (isAdded true) becomes disabled, and a failed removal becomes enabled
                        // again.
                        if (TextUtils.isEmpty(entityId)) {
                            ((GCMFragment) mFragment).syncChannels();
                        } else {
                            for (PushCategory c : mList) {
                                if (c.getName().equals(entityId)) {
                                    c.setEnabled(!isAdded);
                                }
                            }
                            // Redraws the rows so the checkboxes match the states that were just
                            // reverted.
                            PushCategoryAdapter.this.notifyDataSetChanged();
                        }
                        showToast(R.string.push_settings_could_not_saved, Toast.LENGTH_LONG);
                        ((AppCompatActivity) mFragment.getActivity()).setSupportProgressBarIndeterminateVisibility(false);
                    }
                }

                @Override
                public void onRemoved() {
                    // On success the whole current list is saved, not only the category that
                    // changed.
                    if (mFragment.getActivity() != null && !mFragment.isDetached()) {
                        ((GCMFragment) mFragment).updateAppSettings(mList);
                        showToast(R.string.category_removed, Toast.LENGTH_SHORT);
                        ((AppCompatActivity) mFragment.getActivity()).setSupportProgressBarIndeterminateVisibility(false);
                    }
                }
            };

}

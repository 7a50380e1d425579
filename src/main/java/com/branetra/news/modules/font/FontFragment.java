/*
 * Font size screen with three checkbox rows (small, medium, large) mapped to entries 0, 1 and 2 of
 * the zoom list from GlobalSettings. onCreate reads the list and the current zoom. onCreateView
 * ticks the matching row and installs listeners that make the boxes behave like radio buttons. A
 * new choice is saved through SettingsService, reported to tracking and stored in mActiveFontSize,
 * which each listener compares against so that repeat events do no work.
 */
package com.branetra.news.modules.font;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.branetra.news.GlobalSettings;
import com.branetra.news.R;
import com.branetra.news.modules.tracking.TrackingUtils;
import com.branetra.news.utils.cache.SettingsService;

import java.util.List;

public class FontFragment extends Fragment {

    private static final String TAG = "FontFragment";
    GlobalSettings mSettings;
    /**
     * Indexed at 0, 1 and 2 below, so it must hold at least three entries.
     */
    private List<String> mAvailableZooms;
    /**
     * Passed to Long.parseLong for tracking, so it must be a numeric string.
     */
    private String mActiveFontSize;

    public static Fragment newInstance() {
        return new FontFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSettings = GlobalSettings.getInstance(getActivity());
        mAvailableZooms = mSettings.getAvailableZooms();
        mActiveFontSize = mSettings.getCurrentZoom();
        // Needed so onCreateOptionsMenu runs and sets the toolbar title.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu,
                                    MenuInflater inflater) {
        ((AppCompatActivity) getActivity())
                .getSupportActionBar().setTitle(getString(R.string.fonts));

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        final View view = inflater.inflate(R.layout.fragment_font, container, false);

        LinearLayout smallContainer = view.findViewById(R.id.smallContainer);
        LinearLayout mediumContainer = view.findViewById(R.id.mediumContainer);
        LinearLayout largeContainer = view.findViewById(R.id.largeContainer);

        final CheckBox smallIcon = smallContainer.findViewById(R.id.active);
        final CheckBox mediumIcon = mediumContainer.findViewById(R.id.active);
        final CheckBox largeIcon = largeContainer.findViewById(R.id.active);

        ImageView smallEdit = smallContainer.findViewById(R.id.edit);
        ImageView mediumEdit = mediumContainer.findViewById(R.id.edit);
        ImageView largeEdit = largeContainer.findViewById(R.id.edit);

        TextView smallTitle = smallContainer.findViewById(R.id.categoryTitle);
        TextView mediumTitle = mediumContainer.findViewById(R.id.categoryTitle);
        TextView largeTitle = largeContainer.findViewById(R.id.categoryTitle);

        smallTitle.setText("Klein");
        mediumTitle.setText("Mittel");
        largeTitle.setText("Groß");

        // The rows reuse a layout that has an edit icon, which this screen does not use.
        smallEdit.setVisibility(View.GONE);
        mediumEdit.setVisibility(View.GONE);
        largeEdit.setVisibility(View.GONE);

        // Any value that matches neither entry 0 nor entry 1 ticks the large box, including a zoom
        // that is not in the list.
        if (mActiveFontSize.equals(mAvailableZooms.get(0))) {
            smallIcon.setChecked(true);
            mediumIcon.setChecked(false);
            largeIcon.setChecked(false);
        } else if (mActiveFontSize.equals(mAvailableZooms.get(1))) {
            smallIcon.setChecked(false);
            mediumIcon.setChecked(true);
            largeIcon.setChecked(false);
        } else {
            smallIcon.setChecked(false);
            mediumIcon.setChecked(false);
            largeIcon.setChecked(true);
        }

        // The listeners are attached after the initial ticks, so setting those ticks does not save
        // or track anything.
        smallIcon.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {   // LISTENER SMALL ZOOM
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Unchecking the other two boxes fires their listeners with false. Trace for the
                // medium listener: small is now checked, so its else-if condition fails and it
                // does nothing.
                if (isChecked && !mActiveFontSize.equals(mAvailableZooms.get(0))) {
                    mediumIcon.setChecked(false);
                    largeIcon.setChecked(false);

                    // The tracked value is the previous size, and the label is always decrease,
                    // since small is the lowest entry.
                    SettingsService.startActionSetCurrentFontSize(getActivity(), mAvailableZooms.get(0));
                    TrackingUtils.getTracker(getActivity()).trackEvent(
                            R.string.tracking_event_category_article,
                            R.string.tracking_event_action_menu_article,
                            R.string.tracking_event_label_dec,
                            Long.parseLong(mActiveFontSize));

                    // Updated after tracking, so the event above carries the old size.
                    mActiveFontSize = mAvailableZooms.get(0);
                } else if (!mediumIcon.isChecked() && !largeIcon.isChecked()) {
                    compoundButton.setChecked(true);
                }
            }
        });

        mediumIcon.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {  // LISTENER MIDDLE ZOOM
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked && !mActiveFontSize.equals(mAvailableZooms.get(1))) {
                    smallIcon.setChecked(false);
                    largeIcon.setChecked(false);

                    SettingsService.startActionSetCurrentFontSize(getActivity(), mAvailableZooms.get(1));

                    // Moving to medium counts as a decrease when coming from large and as an
                    // increase otherwise, for example coming from small.
                    TrackingUtils.getTracker(getActivity()).trackEvent(
                            R.string.tracking_event_category_article,
                            R.string.tracking_event_action_menu_article,
                            mActiveFontSize.equals(mAvailableZooms.get(2)) ?
                                    R.string.tracking_event_label_dec :
                                    R.string.tracking_event_label_inc,
                            Long.parseLong(mActiveFontSize));

                    mActiveFontSize = mAvailableZooms.get(1);
                } else if (!smallIcon.isChecked() && !largeIcon.isChecked()) {
                    compoundButton.setChecked(true);
                }
            }
        });


        largeIcon.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {  // LISTENER LARGE ZOOM
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked && !mActiveFontSize.equals(mAvailableZooms.get(2))) {
                    smallIcon.setChecked(false);
                    mediumIcon.setChecked(false);

                    SettingsService.startActionSetCurrentFontSize(getActivity(), mAvailableZooms.get(2));

                    // Unlike the other two listeners, this event carries the new size, entry 2,
                    // rather than the previous one.
                    TrackingUtils.getTracker(getActivity()).trackEvent(
                            R.string.tracking_event_category_article,
                            R.string.tracking_event_action_menu_article,
                            R.string.tracking_event_label_inc,
                            Long.parseLong(mAvailableZooms.get(2)));

                    mActiveFontSize = mAvailableZooms.get(2);
                } else if (!smallIcon.isChecked() && !mediumIcon.isChecked()) {
                    compoundButton.setChecked(true);
                }
            }
        });

        return view;
    }
}

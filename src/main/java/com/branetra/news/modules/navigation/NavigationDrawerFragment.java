/*
 * onCreateView builds two parallel lists, the shown titles and mSections, so that a row position
 * maps to a section number; the adapter, the click listener and selectItem all read mSections.
 * setUp must come after onCreateView, because selectItem uses mDrawerListView and mSections. A
 * selection from a row, a button or setUp closes the drawer and passes the section number, not the
 * row, to the callbacks. The ActionBarDrawerToggle made in setUp also receives configuration
 * changes and options menu items.
 */
package com.branetra.news.modules.navigation;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.branetra.news.GlobalSettings;
import com.branetra.news.NavigationItems;
import com.branetra.news.R;
import com.branetra.news.modules.tutorial.TutorialSettings;
import com.branetra.news.utils.MiscUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The navigation drawer: one row per entry of R.array.navigation_drawer_items, whose index is the
 * section number ({@link NavigationItems}); rows starting with '#' are headings, and the sections
 * disabled in {@link GlobalSettings} are left out. Weather and "Mein Abo" are buttons above the
 * list. A selection goes to the activity's {@link NavigationDrawerCallbacks}, but only once
 * {@link #setUp} has run.
 */
public class NavigationDrawerFragment extends Fragment {

    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }

    /**
     * Set in onAttach and cleared in onDetach; selectItem checks for null, so a selection made
     * while detached is dropped.
     */
    private NavigationDrawerCallbacks mCallbacks;
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    private View mFragmentContainerView;

    /** Section number of each row; -1 for a heading. */
    private final List<Integer> mSections = new ArrayList<Integer>();
    /**
     * Set only by setUp; until then selectItem ignores every selection, including clicks on the
     * weather and subscription buttons.
     */
    private boolean mSetUp = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement NavigationDrawerCallbacks; otherwise this cast throws
        // ClassCastException when the fragment is attached.
        mCallbacks = (NavigationDrawerCallbacks) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onOptionsItemSelected receives the home button and can hand it to the
        // drawer toggle.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        Set<Integer> disabled = GlobalSettings.getInstance(getActivity()).getDisabledNavItems();

        final List<String> titles = new ArrayList<String>();
        String[] items = getResources().getStringArray(R.array.navigation_drawer_items);
        // Cleared because onCreateView runs again whenever the view is recreated; without this the
        // sections would be appended twice and no longer match the rows.
        mSections.clear();
        for (int i = 0; i < items.length; i++) {
            // Only the text before the first '|' is shown. Example: items {"Start", "#News", "#",
            // "Sport"} with section 3 disabled give titles [Start, News] and mSections [0, -1].
            // Headings are never checked against the disabled set; only sections are, by their
            // array index.
            String title = items[i].split("\\|")[0];
            if (title.startsWith("#")) {
                // a heading; a bare '#' only fills the place of an unused section number
                if (title.length() > 1) {
                    titles.add(title.substring(1));
                    mSections.add(-1);
                }
            } else if (!disabled.contains(i)) {
                titles.add(title);
                mSections.add(i);
            }
        }

        mDrawerListView = view.findViewById(R.id.drawerList);
        mDrawerListView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_activated_1, titles) {
            @Override
            public boolean isEnabled(int position) {
                // Headings cannot be clicked, so onItemClick never receives a row whose section is
                // -1.
                return mSections.get(position) != -1;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                boolean heading = mSections.get(position) == -1;
                row.setAllCaps(heading);
                row.setTextSize(heading ? 13 : 17);
                return row;
            }
        });
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Passes the section number, not the row, because disabled sections and bare '#'
                // entries shift the rows away from the array indices.
                selectItem(mSections.get(position));
            }
        });

        // The buttons use their section constants directly, since they have no row in the list.
        bindButton(view.findViewById(R.id.drawerWeather), NavigationItems.SECTION_WEATHER, disabled);
        bindButton(view.findViewById(R.id.drawerAbo), NavigationItems.SECTION_ABO, disabled);
        return view;
    }

    private void bindButton(View button, final int section, Set<Integer> disabled) {
        // A disabled button is only hidden; its click listener is still set.
        button.setVisibility(disabled.contains(section) ? View.GONE : View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectItem(section);
            }
        });
    }

    /**
     * Connects the drawer to its layout and the action bar's home button, and selects the given
     * section.
     *
     * @param fragmentId   id of this fragment in the activity's layout
     * @param drawerLayout the DrawerLayout holding it
     * @param section      the section to show first
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, int section) {
        // The view found here is the one that closeDrawer, openDrawer and isDrawerOpen act on.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Drawer callbacks can arrive after the fragment was removed, when getActivity()
                // would return null.
                if (isAdded()) getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) return;
                getActivity().invalidateOptionsMenu();
                // The menu tutorial opens on a drawer opening only while TutorialSettings reports
                // it as not shown yet.
                if (!TutorialSettings.getInstance(getActivity()).didShowTutorial(MiscUtils.TUTORIAL_MENU)) {
                    MiscUtils.getInstance(getActivity()).openTutorialScreen(MiscUtils.TUTORIAL_MENU, new Handler());
                }
            }
        };
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // Posted so the toggle's indicator is synced after the drawer layout has been laid out,
        // not during this call.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });

        // Must be set before the selectItem call below, or the first selection would be ignored.
        mSetUp = true;
        selectItem(section);
    }

    private void selectItem(int section) {
        if (!mSetUp) return;
        // -1 when the section has no row, as for the button sections or a disabled section.
        int row = mSections.indexOf(section);
        // Only the start section marks its row as checked; any other selection leaves the list's
        // checked row as it was.
        if (row != -1 && section == NavigationItems.SECTION_START) {
            mDrawerListView.setItemChecked(row, true);
        }
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(section);
        }
    }

    public boolean isDrawerOpen() {
        // Also false before setUp, when there is no layout yet.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    public void toggle() {
        if (mDrawerLayout == null) return;
        if (isDrawerOpen()) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        } else {
            mDrawerLayout.openDrawer(mFragmentContainerView);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle is null until setUp has run.
        if (mDrawerToggle != null) mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home button, opening or closing the drawer.
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

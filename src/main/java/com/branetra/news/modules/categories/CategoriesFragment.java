/*
 * Shows the user's ordered category list in a drag-and-drop list and saves the user's changes.
 * Each onResume runs a CategoriesFetcherTask. Its callback copies the fetched categories into
 * mConfiguration, inserts a blank Ressort at index 0 for the adapter's header row, and rebuilds
 * the adapter. Checkbox toggles and finished reorders both save the list without that first
 * element through SettingsService, so the cached list never contains the header. The list survives
 * recreation through the saved instance state, and the fragment stays registered on the EventBus
 * from onCreate to onDestroy to receive drag events.
 */
package com.branetra.news.modules.categories;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.branetra.news.CustomApplication;
import com.branetra.news.R;
import com.branetra.news.model.Ressort;
import com.branetra.news.utils.cache.CategoriesFetcherTask;
import com.branetra.news.utils.cache.SettingsService;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class CategoriesFragment extends Fragment {
	
	
	private static final String ARG_CONFIGURATION = "ARG_CONFIGURATION";
	
	private DynamicListView mListView;
	private ArrayList<Ressort> mConfiguration;
	private CategoriesAdapter mAdapter;
	/**
	 * Adapter positions equal mConfiguration indexes, because the adapter is built on that same
	 * list. For example, position 2 updates the second real category after the header. The
	 * listener returns early once the fragment is detached, because the save needs the activity's
	 * context.
	 */
	private CategoriesAdapter.ItemChangeListener mItemChangeListener = new CategoriesAdapter.ItemChangeListener() {
		
		@Override
		public void onActiveStateChanged(Ressort item, boolean active, int position) {

			if (getActivity() == null) {
				return;
			}
			
			item.setActive(active);
			mConfiguration.set(position, item);
			saveCleanConfiguration();
			mAdapter.notifyDataSetChanged();
		}
	};
	
	public static Fragment newInstance() {
		
	    Fragment f = new CategoriesFragment();
	    f.setArguments(new Bundle());
	    return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		EventBus.getDefault().register(this);
		
		if (savedInstanceState != null) {
			
			// Restores the list, header included, so that setupAdapter in onViewCreated can show
			// it before the next fetch returns.
			mConfiguration = savedInstanceState.getParcelableArrayList(ARG_CONFIGURATION);
		}
		
		setHasOptionsMenu(true);
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
		
		outState.putParcelableArrayList(ARG_CONFIGURATION, mConfiguration);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		
		super.onCreateOptionsMenu(menu, inflater);
		AppCompatActivity activity = (AppCompatActivity) getActivity();
		ActionBar ab = activity.getSupportActionBar();
		ab.setTitle(getString(R.string.menuItemSettings));
	}

	@Override
	public void onResume() {

		super.onResume();
		
		// Refetches on every resume. The task is kept in a field so that onDestroy can cancel it.
		mCategoriesFetcherTask = new CategoriesFetcherTask(getActivity(), mOnCategoriesFetched);
		mCategoriesFetcherTask.execute();
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
        View rootView = inflater.inflate(R.layout.fragment_categories_list, container, false);
        mListView = (DynamicListView) rootView.findViewById(R.id.categoriesList);
        
        return rootView;
    }
	
	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
		
        super.onViewCreated(view, savedInstanceState);
        setupAdapter(false);
    }
	
	/**
	 * Rebuilds the adapter when forceRecreate is set or when no adapter exists yet. It does
	 * nothing until a list has been fetched or restored. The work is posted with runOnUiThread,
	 * which runs it at once when already on the UI thread, so the fetch callback may call this
	 * method from any thread.
	 */
	private void setupAdapter(final boolean forceRecreate) {
		
		if (getActivity() == null || mListView == null) {
			
            return;
		}

        getActivity().runOnUiThread(new Runnable() {
        	
            public void run() {

            	if (mConfiguration == null) {
            		
            		return;
            	}
            	
            	if (forceRecreate == true || mAdapter == null) { 
            		
            		mAdapter = new CategoriesAdapter(getActivity(), mConfiguration, mItemChangeListener);
            		mListView.setAdapter(mAdapter);
            		mListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
            		// The list view gets the same list, and it uses the view with id edit in each
            		// row as its drag handle.
            		mListView.setCategories(mConfiguration);
            		mListView.setDragHandler(R.id.edit);
            		mListView.setCallback(new DynamicListView.ChangeListener() {
            			
						@Override
						public void onListChangingStopped(ArrayList<Ressort> categories) {
							
							// The header at index 0 is dropped before caching, so the list must
							// hold at least that one element.
							ArrayList<Ressort> cleanCategories = new ArrayList<>(categories.subList(1, categories.size()));
							SettingsService.startActionCacheConfiguration(getActivity().getApplicationContext(),
									cleanCategories);
							
							mConfiguration = categories;
							CustomApplication app = (CustomApplication) getActivity().getApplication();
							// Marks the configuration as changed in the application object.
							app.mConfigurationChanged.set(true);
						}
						
						@Override
						public void onListChangingStarted() {
						}
					});
            	}
            }
        });
    }
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onPause() {

		super.onPause();
	}

	@Override
	public void onDestroy() {

		EventBus.getDefault().unregister(this);
		
		if (mCategoriesFetcherTask != null) {
			
			mCategoriesFetcherTask.cancel(true);
		}
		
		super.onDestroy();
	}

	private CategoriesFetcherTask.Callback mOnCategoriesFetched = new CategoriesFetcherTask.Callback() {
		
		@Override
		public void fetched(List<Ressort> categories) {
			
			// A new list object replaces the old one, so the adapter is forced to be recreated on
			// it.
			mConfiguration = new ArrayList<Ressort>();
			mConfiguration.addAll(categories);
			
			// Blank Ressort that fills position 0, which the adapter renders as its header.
			Ressort header = new Ressort();
			mConfiguration.add(0, header);
			
			setupAdapter(true);
		}
	};
	
	private CategoriesFetcherTask mCategoriesFetcherTask;
	
	public void onEventMainThread(OnDragNDropEvent event) {
		
		switch(event.getState()) {
		
			case OnDragNDropEvent.STARTED:
				
				break;
				
			case OnDragNDropEvent.STOPPED:
				
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						
						try {
							
							Thread.sleep(1000);
						} catch (InterruptedException e) {}
					}
				}).start();
				break;
		}
	}

	/**
	 * Caches every entry after the header. Requires an attached activity and a list that holds at
	 * least the header.
	 */
	private void saveCleanConfiguration() {

		// save the ordered list
		ArrayList<Ressort> cleanCategories = new ArrayList<>(mConfiguration.subList(1, mConfiguration.size()));
		SettingsService.startActionCacheConfiguration(getActivity().getApplicationContext(),
				cleanCategories);
	}
}

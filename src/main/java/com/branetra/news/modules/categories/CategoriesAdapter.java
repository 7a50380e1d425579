/*
 * Backs the category settings list. Position 0 shows an inflated header with an HTML message and a
 * link to the topics screen. Every later position shows a Ressort row with a title, an optional
 * topic icon, a drag handle and a checkbox. Toggling a checkbox reports the item, its new state
 * and its position to the ItemChangeListener passed in. Item ids come from each Ressort's index in
 * the list given to the constructor, so an id stays with its item when the list is reordered, and
 * hasStableIds lets the list rely on that.
 */
package com.branetra.news.modules.categories;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.branetra.news.R;
import com.branetra.news.model.Ressort;
import com.branetra.news.modules.categories.topics.MyTopicsActivity;

import java.util.HashMap;
import java.util.List;

public class CategoriesAdapter extends ArrayAdapter<Ressort> {

	/**
	 * View that is currently being dragged, set from outside. While it is set, getView forces
	 * visible every row whose view id differs from it.
	 */
	private View mDraggedItem;
	final int INVALID_ID = -1;
	
	public interface ItemChangeListener {
		
		void onActiveStateChanged(Ressort item, boolean active, int position);
	}
	
	/**
	 * Maps each Ressort to its index in the constructor's list. The map is keyed by the object
	 * through its equals and hashCode, so equal items share the index of the last one put.
	 */
	HashMap<Ressort, Integer> mIdMap = new HashMap<Ressort, Integer>();
	private final ItemChangeListener mListener;
	
	public CategoriesAdapter(Context context, List<Ressort> items, ItemChangeListener listener) {
		super(context, 0, items);
		
		mListener = listener;
		for (int i=0; i<items.size(); ++i) {
			
		    mIdMap.put(items.get(i), i);
		}
	}

	public void setDraggedItem(View draggedItem) {
		
		mDraggedItem = draggedItem;
	}
	
	@Override
	public long getItemId(int position) {
		
		// Positions outside the count of items the constructor saw return -1 instead of looking up
		// an item.
		if (position < 0 || position >= mIdMap.size()) {
			
		    return INVALID_ID;
		}
		// Example: built from [header, A, B], the ids are 0, 1 and 2. After A and B swap places,
		// position 1 holds B and returns id 2.
		Ressort item = getItem(position);
		return mIdMap.get(item);
	}
	
	@Override
	public boolean hasStableIds() {
		
	    return true;
	}
	
	@Override
    public View getView(final int position, View convertView, ViewGroup parent) {
		
		final Ressort ressort = getItem(position);
        
		// header view handling
        if (position == 0) {
        	
        	// The header is inflated anew on every call, ignoring convertView.
        	convertView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_categories_header, parent, false);
        	
        	TextView message = (TextView) convertView.findViewById(R.id.message);
        	// The message string holds HTML markup, which is turned into spans before it is set.
        	Spanned marked_up = Html.fromHtml(getContext().getString(R.string.categories_message));
        	message.setText(new SpannableString(marked_up));
        	
        	TextView myTopicsTextView = (TextView) convertView.findViewById(R.id.myTopics);
        	myTopicsTextView.setOnClickListener(new View.OnClickListener() {
        		
				@Override
				public void onClick(View v) {
					
					Intent intent = new Intent(getContext(), MyTopicsActivity.class);
					getContext().startActivity(intent);
				}
			});
			
        	return convertView;
        }
        
        // list item handling
        if (position == 1) {
        	
        	// Position 1 always gets a newly inflated row and never a recycled view.
        	convertView = null;
        }
        
		Holder itemHolder = null;
		if (convertView == null) {
			
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_category_item, parent, false);
			itemHolder = getHolder(convertView);
			convertView.setTag(itemHolder);
		} else {
			
			// A recycled view without a Holder tag, such as the header, is not a row layout, so a
			// new row is inflated in its place.
			itemHolder = (Holder) convertView.getTag();
            if (itemHolder == null) {
            	
            	convertView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_category_item, parent, false);
            	itemHolder = getHolder(convertView);
    			convertView.setTag(itemHolder);
            }
		}
		
        if (itemHolder == null) {
        	
            return convertView;
        }
        
		itemHolder.dragNdrop.setVisibility(View.VISIBLE);
	
		// Topic entries show the search term with the icon on a grey background. Plain categories
		// show their title on white.
		if (ressort.isShowTopic()) {
			
			itemHolder.topicIcon.setVisibility(View.VISIBLE);
			convertView.setBackgroundColor(Color.parseColor("#F3F3F3"));
			itemHolder.title.setText(ressort.getSearchItem());
			
		} else {
			
			itemHolder.title.setText(ressort.getRessortTitle());
			itemHolder.topicIcon.setVisibility(View.GONE);
			convertView.setBackgroundColor(Color.WHITE);
		}
	
		// The old listener is removed first, so that setChecked on a recycled row does not report
		// a change for the item the row showed before. The new listener captures this position's
		// Ressort.
		itemHolder.checkmark.setOnCheckedChangeListener(null);
		itemHolder.checkmark.setChecked(ressort.isActiveRessort());
		itemHolder.checkmark.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				mListener.onActiveStateChanged(ressort, isChecked, position);
			}
		});
		
        if (mDraggedItem != null && convertView.getId() != mDraggedItem.getId()) {

        	convertView.setVisibility(View.VISIBLE);
        }
		return convertView;
	}

	/**
	 * Looks up the four row widgets once, so later getView calls read them from the tag instead of
	 * searching the view tree.
	 */
	private Holder getHolder(View convertView) {
		
		Holder itemHolder = new Holder();
		itemHolder.checkmark = (CheckBox) convertView.findViewById(R.id.active);
		itemHolder.topicIcon = (ImageView) convertView.findViewById(R.id.topic);
		itemHolder.dragNdrop = (ImageView) convertView.findViewById(R.id.edit);
		itemHolder.title = (TextView) convertView.findViewById(R.id.categoryTitle);
		return itemHolder;
	}
	
	private class Holder {
		
		CheckBox checkmark;
		ImageView dragNdrop;
		TextView title;
		ImageView topicIcon;
	}
}

/*
 * List adapter over a caller-owned list of Ressort topics, one row per topic with a checkbox, a
 * title and a delete icon. Rows are recycled through a ViewHolder kept as the view tag, and user
 * actions go to an OnTopicChangedListener with the row position; the adapter flips the topic's
 * show and active flags itself but leaves list edits and saving to the listener.
 */
package com.branetra.news.modules.categories.topics;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.branetra.news.R;
import com.branetra.news.model.Ressort;

import java.util.List;

public class MyTopicsAdapter extends ArrayAdapter {

    private final OnTopicChangedListener mListener;
    private final Animation mAnimationFadeOut;
    List<Ressort> mTopics;
    Fragment mFragment;

    public interface OnTopicChangedListener {

        void onDeleted(Ressort topic, int position);

        void onChanged(Ressort topic, boolean selected, int position);
    }

    private class ViewHolder {
        CheckBox checkmark;
        TextView name;
        ImageView deleteIcon;
    }

    public MyTopicsAdapter(Fragment fragment, List<Ressort> topics, OnTopicChangedListener listener) {
        super(fragment.getActivity(), 0, topics);
        mTopics = topics;
        mFragment = fragment;
        mListener = listener;
        mAnimationFadeOut = AnimationUtils.loadAnimation(getContext(),
                android.R.anim.fade_out);
    }

    @Override
    public int getCount() {
        // A null list gives an empty view instead of a NullPointerException.
        return mTopics == null ? 0 : mTopics.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final Ressort topic = mTopics.get(position);

        ViewHolder holder;
        if (convertView == null) {
            // ViewHolder pattern
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_category_item, parent,
                    false);
            holder = new ViewHolder();
            holder.checkmark = (CheckBox) convertView.findViewById(R.id.active);
            holder.name = (TextView) convertView.findViewById(R.id.categoryTitle);
            holder.deleteIcon = (ImageView) convertView.findViewById(R.id.delete);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Recycled rows get a fresh click listener on every bind so it captures this row's topic
        // and position, not the ones the view showed last.
        holder.deleteIcon.setVisibility(View.VISIBLE);
        holder.deleteIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                v.startAnimation(mAnimationFadeOut);
                mListener.onDeleted(topic, position);
            }
        });
        // Detaching first keeps setChecked from firing the listener left on a recycled view, which
        // would flip another topic's flags.
        holder.checkmark.setOnCheckedChangeListener(null);
        holder.checkmark.setChecked(topic.isShowTopic());
        holder.checkmark.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Flips the state stored on the topic rather than reading isChecked; the listener
                // still gets isChecked, e.g. unchecking a shown topic sets show and active to
                // false and passes false.
                boolean selected = !topic.isShowTopic();
                topic.setShowTopic(selected);
                topic.setActive(selected);

                mListener.onChanged(topic, isChecked, position);
            }
        });
        holder.name.setText(topic.getSearchItem());
        return convertView;
    }

}

package com.branetra.news.modules.article.plista;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.branetra.news.R;
import com.branetra.news.model.PlistaRecommendation;
import com.branetra.news.utils.image.ImageLab;
import com.branetra.news.utils.text.Filter;

import java.util.List;

/**
 * PlistaAdapter
 * binds data (ArrayList<>) to view (ListView)
 */
public class PlistaAdapter extends ArrayAdapter<PlistaRecommendation> {
    private final LayoutInflater mInflater;
    private PlistaFragment mFragment;

    public PlistaAdapter(PlistaFragment fragment, List<PlistaRecommendation> items) {
        super(fragment.getActivity(), 0, items);
        mInflater = (LayoutInflater) fragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mFragment = fragment;
    }

    /**
     * Binds one recommendation to a row, reusing a recycled row when the list supplies one.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A null convertView means a fresh row: inflate it and look up its children once, keeping
        // them in a holder stored as the tag so reused rows skip findViewById.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.article_list_item, parent, false);

            holder = new ViewHolder();
            holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
            holder.recommendationTitle = (TextView) convertView.findViewById(R.id.itemTitle);
            holder.recommendationText = (TextView) convertView.findViewById(R.id.itemText);
            holder.advertisementIcon = (ImageView) convertView.findViewById(R.id.advertise);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final PlistaRecommendation plistaRecommendation = getItem(position);

        final String imageSrc = plistaRecommendation.getImage();

        // The image loads only for a non-empty source; otherwise a recycled row's image is cleared.
        if (!TextUtils.isEmpty(imageSrc)) {
            ImageLab.getInstance(mFragment.getActivity()).load(imageSrc).centerCrop().into(holder.imageView);
        } else {
            holder.imageView.setImageDrawable(null);
        }

        // Article rows hide the advertisement icon and show the kicker as the title line and the
        // title as the body text on a white background. Any other recommendation hides the title
        // line, shows the advertisement icon and puts its text on the advertisement background.
        if (plistaRecommendation.isArticle()) {
            holder.advertisementIcon.setVisibility(View.GONE);
            convertView.setBackgroundColor(mFragment.getResources().getColor(android.R.color.white));
            holder.recommendationTitle.setVisibility(View.VISIBLE);
            holder.recommendationTitle.setText(Filter.filterString(plistaRecommendation.getKicker()));
            holder.recommendationText.setText(Filter.filterString(plistaRecommendation.getTitle()));
        } else {
            holder.advertisementIcon.setVisibility(View.VISIBLE);
            convertView.setBackgroundColor(mFragment.getResources().getColor(R.color.advertisementBackground));
            holder.recommendationTitle.setVisibility(View.GONE);
            holder.recommendationText.setText(Filter.filterString(plistaRecommendation.getText()));
        }

        return convertView;
    }

    /**
     * ViewHolder helps reuse resources while binding data to views in a list.
     */
    private class ViewHolder {
        ImageView imageView;
        TextView recommendationTitle;
        TextView recommendationText;
        ImageView advertisementIcon;
    }
}

/*
 * Supplies one row view per Article for the search result list, using the article list it was
 * built with. Its position is an index into that list; a ListView header, as SearchFragment adds,
 * does not shift it. Each row is a freshly inflated or recycled article_list_item, filled with the
 * filtered title and subtitle and an image. A ViewHolder kept as the row's tag holds the looked-up
 * child views, so a recycled row skips findViewById.
 */
package com.branetra.news.modules.search;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.branetra.news.R;
import com.branetra.news.model.Article;
import com.branetra.news.utils.image.ImageLab;
import com.branetra.news.utils.text.Filter;

import java.util.List;

/**
 * Diese Klasse ist für die Verwaltung der Einträge zuständig.
 *
 */
public class SearchAdapter extends ArrayAdapter {

    List<Article> mResults;
    Fragment mFragment;

    public SearchAdapter(Fragment fragment, List<Article> results) {
        // The fragment's activity is the context, so the fragment must be attached when the
        // adapter is built; getView inflates its own layout instead of the resource id passed
        // here.
        super(fragment.getActivity(), 0, results);
        mResults = results;
        mFragment = fragment;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Article article = mResults.get(position);

        ViewHolder viewHolder;
        if (convertView == null) {
            // A null convertView means there is no row to reuse; parent only supplies layout
            // params, and false leaves attaching the row to the ListView.
            convertView = LayoutInflater.from(getContext()).inflate(
                    R.layout.article_list_item, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.articleImage = (ImageView) convertView.findViewById(R.id.imageView);
            viewHolder.title = (TextView) convertView.findViewById(R.id.itemText);
            viewHolder.subTitle = (TextView) convertView.findViewById(R.id.itemTitle);

            // ViewHolder als Tag speichern für schnelleren Zugriff (Recycling).
            convertView.setTag(viewHolder);
        } else {
            // Rows reaching this branch were created by the branch above, so their tag holds a
            // ViewHolder.
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.title.setText(Filter.filterString(article.getTitle()));
        // Visibility is set on every bind, so a recycled row shows its subtitle no matter what
        // state it was left in.
        viewHolder.subTitle.setVisibility(View.VISIBLE);
        viewHolder.subTitle.setText(Filter.filterString(article.getSubTitle()));

        String imgURL = article.getImageURL();
        // Falls nötig Platzhalter anzeigen.
        if (!TextUtils.isEmpty(imgURL)) {
            ImageLab.getInstance(getContext()).load(imgURL).into(viewHolder.articleImage);
        } else {
            // Setting the placeholder explicitly also replaces an image left over from the article
            // a recycled row showed before.
            viewHolder.articleImage.setImageResource(R.drawable.fallback_picture);
        }

        // Hintergrundfarbe auf Weiß setzen
        convertView.setBackgroundColor(
                getContext().getResources().getColor(android.R.color.white)
        );
        return convertView;
    }


    /**
     * Diese Klasse dient dem Sparen von Zugriffen auf die findViewById
     * Methode damit verbessert sich die Effizienz.
     */
    private class ViewHolder {

        ImageView articleImage;
        TextView title, subTitle;
    }
}

/*
 * Binds MediaItem objects to recycled list rows that show a cropped image, a title and a photo or
 * video marker. Each row's views are looked up once, when the row is inflated, and cached in a
 * ViewHolder kept in the row's tag, so recycled rows skip the findViewById calls.
 */
package com.branetra.news.modules.article.media.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.branetra.news.R;
import com.branetra.news.model.MediaItem;
import com.branetra.news.utils.image.ImageLab;

import java.util.ArrayList;

public class MediaItemAdapter extends ArrayAdapter<MediaItem> {

  /**
   * The resource id 0 is never used, because getView inflates its own layout.
   */
  public MediaItemAdapter(ArrayList<MediaItem> mediaItems, Context context) {
    super(context, 0, mediaItems);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    final ViewHolder viewHolder;
    // A null convertView means no recycled row is available, so a fresh row is inflated and its
    // views are cached. Otherwise the holder stored by an earlier call is reused.
    if (convertView == null){
      LayoutInflater inflater = LayoutInflater.from(getContext());
      convertView = inflater.inflate(R.layout.article_list_item, parent, false);
      viewHolder = new ViewHolder();
      viewHolder.contentImage = (ImageView) convertView.findViewById(R.id.imageView);
      viewHolder.title = (TextView) convertView.findViewById(R.id.itemText);
      viewHolder.advertisementIcon = (ImageView) convertView.findViewById(R.id.advertise);
      viewHolder.videoIcon = (ImageView) convertView.findViewById(R.id.imageVideo);
      viewHolder.photoIcon = (ImageView) convertView.findViewById(R.id.imagePhoto);
      viewHolder.picContainer = convertView.findViewById(R.id.picContainer);
    }
    else{
      viewHolder = (ViewHolder) convertView.getTag();
    }

    MediaItem mediaItem = getItem(position);
    String url = mediaItem.getImageUrl();

    ImageLab.getInstance(getContext())
        .load(url)
        .centerCrop()
        .into(viewHolder.contentImage);

    viewHolder.title.setText(mediaItem.getTitle());
    // Every visibility is set on each call, because a recycled row keeps whatever state its
    // previous item left.
    viewHolder.advertisementIcon.setVisibility(View.GONE);
    viewHolder.picContainer.setVisibility(View.VISIBLE);

    //show video/photo icon
    if(mediaItem.isTypeOf(MediaItem.TYPE_GALLERY)) {
      viewHolder.photoIcon.setVisibility(View.VISIBLE);
      viewHolder.videoIcon.setVisibility(View.INVISIBLE);
    }else {
      viewHolder.videoIcon.setVisibility(View.VISIBLE);
      viewHolder.photoIcon.setVisibility(View.INVISIBLE);
    }
    convertView.setTag(viewHolder);
    return convertView;
  }

  private class ViewHolder {
    TextView title;
    ImageView contentImage;
    ImageView videoIcon;
    ImageView photoIcon;
    ImageView advertisementIcon;
    View picContainer;
  }

}

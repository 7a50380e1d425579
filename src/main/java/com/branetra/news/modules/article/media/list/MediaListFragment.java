/*
 * Shows galleries and videos in one list sorted by MediaItemComparator, with the list height set
 * by the caller. The two input lists arrive in the arguments bundle and are merged once. After
 * recreation, the merged list comes back from the saved state instead. Taps are passed to a
 * MediaItemCallback that is set from outside.
 */
package com.branetra.news.modules.article.media.list;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TableRow;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.branetra.news.R;
import com.branetra.news.model.Gallery;
import com.branetra.news.model.MediaItem;
import com.branetra.news.model.MediaItemComparator;
import com.branetra.news.model.Video;

import java.util.ArrayList;
import java.util.Collections;

public class MediaListFragment extends ListFragment {


  public static final String ARG_GALLERIES = "ARG_GALLERIES";
  public static final String ARG_VIDEOS = "ARG_VIDEOS";
  public static final String ARG_HEIGHT = "ARG_HEIGHT";
  public static final String ARG_ITEMS = "ARG_ITEMS";

  private MediaItemCallback mCallback;
  private int mHeight;
  private ArrayList<MediaItem> mSortedMediaItems;

  /**
   * Both lists are required, since onCreate adds them without a null check. The height is applied
   * as the list's layout height in pixels.
   */
  public static Fragment newInstance(ArrayList<Gallery> galleries, ArrayList<Video> videos, int height) {

    Fragment mediaList = new MediaListFragment();
    Bundle args = new Bundle();
    args.putParcelableArrayList(ARG_GALLERIES, galleries);
    args.putParcelableArrayList(ARG_VIDEOS, videos);
    args.putInt(ARG_HEIGHT, height);
    mediaList.setArguments(args);

    return mediaList;
  }

  /**
   * The callback is not kept in the saved state, so after recreation taps do nothing until the
   * host sets it again.
   */
  public void setCallback(MediaItemCallback callback) {
    this.mCallback = callback;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // On first creation the argument lists are merged and sorted. On restore, the already sorted
    // list saved under ARG_ITEMS is reused and the sort is skipped.
    if (savedInstanceState == null) {

      ArrayList<Gallery> galleries = getArguments().getParcelableArrayList(ARG_GALLERIES);
      ArrayList<Video> videos = getArguments().getParcelableArrayList(ARG_VIDEOS);

      mSortedMediaItems = new ArrayList<>();
      mSortedMediaItems.addAll(galleries);
      mSortedMediaItems.addAll(videos);
      Collections.sort(mSortedMediaItems, new MediaItemComparator());

      mHeight = getArguments().getInt(ARG_HEIGHT);
    } else{

      mSortedMediaItems = savedInstanceState.getParcelableArrayList(ARG_ITEMS);
      mHeight = savedInstanceState.getInt(ARG_HEIGHT);
    }

    setListAdapter(new MediaItemAdapter(mSortedMediaItems, getActivity()));
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {

    // Stores the merged list rather than the two source lists, so the restore branch in onCreate
    // needs no sorting.
    outState.putParcelableArrayList(ARG_ITEMS, mSortedMediaItems);
    outState.putInt(ARG_HEIGHT, mHeight);
    super.onSaveInstanceState(outState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    return inflater.inflate(R.layout.fragment_video, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // The height can only be applied once the list view exists, which is why it waits until here.
    updateListHeight(mHeight);
  }

  /**
   * This can be called again later to resize the list. It needs the fragment's view to exist,
   * since getListView fails before onCreateView has run.
   */
  public void updateListHeight(int height) {

    ListView listView = getListView();
    // The parameters are TableRow ones, so the list is expected to sit inside a TableRow.
    TableRow.LayoutParams layoutparams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, height);
    listView.setLayoutParams(layoutparams);
  }

  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    if (mCallback == null) return;

    MediaItem selected = (MediaItem) getListAdapter().getItem(position);
    mCallback.onSelected(selected);
  }

  public interface MediaItemCallback {
    void onSelected(MediaItem mediaItem);
  }
}

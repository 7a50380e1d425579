/*
 * Each StartPage becomes a vertical LinearLayout built anew on every getView call, without reusing
 * convertView, holding rows of two tiles and, on a page with top teasers, one shared top teaser
 * container. All tile listeners feed one drag state: a long press, or in edit mode a touch, sets
 * mDragged and calls the fragment's startDrag; a drag over a tile dims it; a drop calls
 * moveDraggedTo; a miss clears the state. moveDraggedTo flattens the pages into one tile list,
 * reorders it, splits it into pages again and hands the order to saveOrder. mPages is the list
 * passed in and is changed in place.
 */
package com.branetra.news.modules.start.flip;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.branetra.news.R;
import com.branetra.news.basic.views.DragContainer;
import com.branetra.news.basic.views.DragDropLayout;
import com.branetra.news.model.Article;
import com.branetra.news.model.Ressort;
import com.branetra.news.model.StartPage;
import com.branetra.news.modules.categories.CategoriesActivity;
import com.branetra.news.modules.categories.CategoriesSettings;
import com.branetra.news.modules.ressort.flip.RessortFlipActivity;
import com.branetra.news.modules.start.flip.topteaser.TopTeaserFragment;
import com.branetra.news.utils.DisplayUtils;
import com.branetra.news.utils.image.ImageLab;
import com.branetra.news.utils.log.Log;
import com.branetra.news.utils.text.Filter;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/**
 * The pages of the flip start page: rows of two tiles (ressorts, topics, action tiles and the tile
 * that adds more), the first page topped by the top teasers and the breaking news. A long press
 * on a tile starts the edit mode, in which tiles are dragged onto the place of another tile; the
 * new order is saved to the categories settings. Back ends the edit mode.
 */
public class StartFlipAdapter extends BaseAdapter {

    private static final String TAG = "StartFlipAdapter";
    private static final String TAG_TOP_TEASER = "topTeaser";

    private final StartFlipFragment mFragment;
    private final ArrayList<StartPage> mPages;
    /**
     * Titles of the articles the top teasers show; headline() skips them.
     */
    private final List<String> mUsedArticleTitles;

    /** Holds the top teaser fragment; moved into every new view of the first page. */
    private FrameLayout mTopTeaserContainer;

    /**
     * Turned on by a long press and off only by exitEditMode; while on, a click does not open a
     * tile and a touch down starts a drag.
     */
    private boolean mEditMode = false;
    /**
     * The ressort picked up; cleared on every drop and on a missed drop.
     */
    private Ressort mDragged;
    /**
     * The tile dimmed as the current drop target; hover() restores the previous one first.
     */
    private View mHovered;

    /**
     * Clears the drag and the dimming when a drag ends off every tile; the edit mode stays on.
     */
    public DragContainer.DropMissListener dropMissListener = new DragContainer.DropMissListener() {
        @Override
        public void onDropMiss(View view) {
            mDragged = null;
            hover(null);
        }
    };

    public StartFlipAdapter(StartFlipFragment fragment, ArrayList<StartPage> pages, List<String> usedArticleTitles) {
        mFragment = fragment;
        mPages = pages;
        mUsedArticleTitles = usedArticleTitles;
    }

    /**
     * @return true when the edit mode was on and has ended
     */
    public boolean exitEditMode() {
        // With the edit mode off nothing is changed.
        if (!mEditMode) {
            return false;
        }
        mEditMode = false;
        mDragged = null;
        hover(null);
        return true;
    }

    @Override
    public int getCount() {
        return mPages.size();
    }

    @Override
    public Object getItem(int position) {
        return mPages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        StartPage page = mPages.get(position);
        List<Ressort> tiles = page.getRessorts();
        int rows = DisplayUtils.getFlipRowCount(context);

        LinearLayout pageView = new LinearLayout(context);
        pageView.setOrientation(LinearLayout.VERTICAL);

        // Without top teasers every row gets weight 1, and only the first rows * 2 tiles of the
        // page are drawn.
        int tileRows = rows;
        float rowWeight = 1f;
        if (page.hasTopTeasers()) {
            // the top teasers take half of the page, the tiles share the other half
            pageView.addView(topTeaserContainer(context, page), new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, rows / 2f));
            // Example with rows = 4: three tiles give tileRows = max(1, 2) = 2 and rowWeight = 4 /
            // 2 / 2 = 1, beside the teasers' weight 2. One tile gives one row of weight 2; no
            // tiles give one row of blank cells.
            tileRows = Math.max(1, (tiles.size() + 1) / 2);
            rowWeight = rows / 2f / tileRows;
        }

        for (int r = 0; r < tileRows; r++) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            pageView.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, rowWeight));
            for (int c = 0; c < 2; c++) {
                // A missing tile is replaced by a blank view of weight 1, so a lone tile still
                // takes half the row.
                int i = r * 2 + c;
                if (i < tiles.size()) {
                    row.addView(tileView(inflater, row, tiles.get(i)));
                } else {
                    row.addView(new View(context), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
                }
            }
        }
        return pageView;
    }

    private View topTeaserContainer(Context context, StartPage page) {
        // Created once per adapter, so the transaction runs once and all later pages show the
        // teasers of the page at hand then; afterwards the container is only detached from its old
        // parent, since a view can have only one parent.
        if (mTopTeaserContainer == null) {
            mTopTeaserContainer = new FrameLayout(context);
            // The transaction finds its container by this id.
            mTopTeaserContainer.setId(R.id.topTeaserContainer);
            // replaces the top teasers of an earlier adapter, even if they are not added yet
            mFragment.getChildFragmentManager().beginTransaction()
                    .replace(R.id.topTeaserContainer, TopTeaserFragment.newInstance(page.getTopTeasers(), page.getBreakingNews()), TAG_TOP_TEASER)
                    .commitAllowingStateLoss();
        } else if (mTopTeaserContainer.getParent() != null) {
            ((ViewGroup) mTopTeaserContainer.getParent()).removeView(mTopTeaserContainer);
        }
        return mTopTeaserContainer;
    }

    private View tileView(LayoutInflater inflater, ViewGroup row, final Ressort ressort) {
        final Context context = row.getContext();
        final DragDropLayout tile = (DragDropLayout) inflater.inflate(R.layout.start_flip_tile, row, false);
        ImageView image = (ImageView) tile.findViewById(R.id.tileImage);
        TextView title = (TextView) tile.findViewById(R.id.tileTitle);
        TextView headline = (TextView) tile.findViewById(R.id.tileHeadline);

        // Three kinds of tile: the add-more tile, an action tile with a fixed background, and a
        // ressort or topic with a headline and an image.
        if (ressort.isAddMoreTile()) {
            title.setText("+");
            headline.setText(R.string.add_more_tile);
        } else if (ressort.isActionTile()) {
            title.setText(ressort.getRessortTitle());
            headline.setVisibility(View.GONE);
            // A background id of 0 means none; the image then keeps its layout default.
            if (ressort.getActionBackgroundId() != 0) {
                image.setImageResource(ressort.getActionBackgroundId());
            }
        } else {
            title.setText(ressort.isTopic() ? ressort.getFormattedSearchName() : ressort.getFormattedRessortTitle());
            String text = headline(ressort);
            if (TextUtils.isEmpty(text)) {
                headline.setVisibility(View.GONE);
            } else {
                headline.setText(text);
            }
            if (!TextUtils.isEmpty(ressort.getRessortImage())) {
                ImageLab.getInstance(context).load(ressort.getRessortImage()).error(R.drawable.fallback_picture).fit().centerCrop().into(image);
            }
        }

        tile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In the edit mode a tap does nothing, so dragging never opens a ressort.
                if (!mEditMode) {
                    open(context, ressort);
                }
            }
        });

        // The add-more tile cannot be picked up, but it still gets the drag-over and drop
        // listeners below, so tiles can be dropped onto it.
        if (!ressort.isAddMoreTile()) {
            tile.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    mEditMode = true;
                    startDrag(tile, ressort);
                    return true;
                }
            });
            tile.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // in the edit mode a touch picks the tile up at once
                    if (mEditMode && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        startDrag(tile, ressort);
                        // Consuming the touch keeps it from also reaching the click and long-press
                        // handling.
                        return true;
                    }
                    return false;
                }
            });
        }
        tile.setDragOverListener(new DragDropLayout.DragOverListener() {
            @Override
            public void onDragOver(View view) {
                hover(view);
            }
        });
        tile.setDropListener(new DragDropLayout.DropListener() {
            @Override
            public void onDrop(View view) {
                // The dimming is cleared before the pages are rebuilt.
                hover(null);
                moveDraggedTo(context, ressort);
            }
        });
        return tile;
    }

    /** The first headline of the ressort that the top teasers do not show already. */
    private String headline(Ressort ressort) {
        // Example: if the top teasers show "A" and the ressort's articles are [A, B], the filtered
        // title of B is used; if every title is shown already, getFirstArticleHeadline1 is the
        // fallback.
        for (Article article : ressort.getArticles()) {
            if (!mUsedArticleTitles.contains(article.getTitle())) {
                return Filter.filterString(article.getTitle());
            }
        }
        return ressort.getFirstArticleHeadline1();
    }

    private void open(Context context, Ressort ressort) {
        if (ressort.isAddMoreTile()) {
            context.startActivity(new Intent(context, CategoriesActivity.class));
        } else if (ressort.isActionTile()) {
            try {
                // Action 1 opens a URL and action 2 parses an intent URI; any other value does
                // nothing.
                if (ressort.getActionFromActionTile() == 1) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ressort.getActionUrl())));
                } else if (ressort.getActionFromActionTile() == 2) {
                    context.startActivity(Intent.parseUri(ressort.getIntentToCast(), 0));
                }
            } catch (URISyntaxException e) {
                Log.w(TAG, "action tile " + ressort.getRessortTitle() + " has a broken intent", e);
            }
        } else {
            // Topics are titled by their search name, ressorts by their plain title.
            RessortFlipActivity.openRessort(ressort)
                    .withActionBarTitle(ressort.isTopic() ? ressort.getFormattedSearchName() : ressort.getPlainRessortTitle())
                    .now(context);
        }
    }

    private void startDrag(View tile, Ressort ressort) {
        mDragged = ressort;
        mFragment.startDrag(tile);
    }

    private void hover(View view) {
        if (mHovered != null) {
            mHovered.setAlpha(1f);
        }
        mHovered = view;
        if (view != null) {
            view.setAlpha(0.6f);
        }
    }

    /**
     * Puts the dragged tile on the place of the target tile, rebuilds the pages and saves the new
     * order of the ressorts.
     */
    private void moveDraggedTo(Context context, Ressort target) {
        Ressort dragged = mDragged;
        // Cleared before anything else, so a second drop cannot repeat the move.
        mDragged = null;
        if (dragged == null || dragged == target) {
            return;
        }

        List<Ressort> tiles = new ArrayList<Ressort>();
        for (StartPage page : mPages) {
            tiles.addAll(page.getRessorts());
        }
        // The target index is taken before the removal. Example: [A, B, C, D] with A dropped on C
        // gives to = 2, then [B, C, D], then [B, C, A, D]; D dropped on B gives [A, D, B, C].
        int to = indexOf(tiles, target);
        tiles.remove(indexOf(tiles, dragged));
        tiles.add(to, dragged);
        // the tile that adds more stays last
        for (int i = 0; i < tiles.size(); i++) {
            // Only the first add-more tile is moved to the end.
            if (tiles.get(i).isAddMoreTile()) {
                tiles.add(tiles.remove(i));
                break;
            }
        }

        StartPage first = mPages.get(0);
        int pageSize = DisplayUtils.getFlipRowCount(context) * 2;
        // Example with rows = 4: pageSize is 8, and with top teasers the first page takes 4 tiles;
        // the update clause sets size to pageSize for every later page.
        int size = first.hasTopTeasers() ? pageSize / 2 : pageSize;
        mPages.clear();
        for (int start = 0; start < tiles.size(); start += size, size = pageSize) {
            // The pages hold subList views of tiles, which is not changed after this.
            List<Ressort> pageTiles = tiles.subList(start, Math.min(tiles.size(), start + size));
            // Only the first page keeps the top teasers and breaking news.
            mPages.add(start == 0 ? new StartPage(pageTiles, first.getTopTeasers(), first.getBreakingNews()) : new StartPage(pageTiles));
        }
        // Every page view is rebuilt; topTeaserContainer moves the existing container into the new
        // first page.
        notifyDataSetChanged();

        saveOrder(context, tiles);
    }

    private void saveOrder(Context context, List<Ressort> tiles) {
        CategoriesSettings settings = CategoriesSettings.getInstance(context);
        // Configuration entries found among the tiles come first, in tile order; tiles without an
        // entry are skipped, and the remaining entries follow in their earlier order.
        List<Ressort> rest = new ArrayList<Ressort>(settings.getConfiguration());
        List<Ressort> config = new ArrayList<Ressort>();
        for (Ressort tile : tiles) {
            int i = indexOf(rest, tile);
            if (i != -1) {
                config.add(rest.remove(i));
            }
        }
        config.addAll(rest);
        for (int i = 0; i < config.size(); i++) {
            // Positions are renumbered from 0 in the new order.
            config.get(i).setRessortPosition(i);
        }
        settings.saveConfiguration(config);
    }

    /** Index of the same tile: the same object, an equal ressort, or the action tile of that title. */
    private static int indexOf(List<Ressort> list, Ressort ressort) {
        for (int i = 0; i < list.size(); i++) {
            Ressort r = list.get(i);
            // Two action tiles with the same title count as the same tile even when equals says
            // otherwise.
            if (r == ressort || r.equals(ressort)
                    || (r.isActionTile() && ressort.isActionTile() && TextUtils.equals(r.getRessortTitle(), ressort.getRessortTitle()))) {
                return i;
            }
        }
        return -1;
    }
}

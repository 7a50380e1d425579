/*
 * Syncs the list of news categories: fetches the available ones from the server, merges them with
 * the configuration saved in CategoriesSettings, saves the merged list and hands it to the
 * callback on the UI thread. If the request fails or returns nothing, the saved configuration is
 * returned unchanged. Merging keeps local order and active flags, adds action tiles and a special
 * category, places newly offered categories after their remote predecessor, and then reorders and
 * renumbers everything in sortRessorts.
 */
package com.branetra.news.utils.cache;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;

import com.branetra.news.R;
import com.branetra.news.model.Ressort;
import com.branetra.news.modules.categories.CategoriesSettings;
import com.branetra.news.modules.reporter.ReporterActivity;
import com.branetra.news.utils.log.Log;
import com.branetra.news.utils.network.NewsCloudRESTClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

public class CategoriesFetcherTask extends AsyncTask<String, Void, List<Ressort>> {
    private static final String TAG = "CategoriesFetcherTask";

    public interface Callback {
        void fetched(List<Ressort> fetched);
    }
    /**
     * Obtained lazily in doInBackground on first use.
     */
    Cache cache;
    Context mContext;
    Callback mCallback;

    public CategoriesFetcherTask(Context mContext, Callback callback) {
        this.mContext = mContext;
        mCallback = callback;
    }

    @Override
    protected List<Ressort> doInBackground(String... strings) {
        if (cache == null) {
            cache = Cache.getInstance(mContext);
        }
        List<Ressort> result = new ArrayList<>();
        List<Ressort> remote = null;

        try {
            Call<List<Ressort>> getCall = NewsCloudRESTClient.getInstance().getAvailableCategories();
            // A null body, for example from a non-2xx response, is a failure: the saved
            // configuration is kept.
            remote = getCall.execute().body();
            if (remote == null) {
                throw new IOException("no categories received");
            }
            // The saved configuration list is passed in and may gain action tiles during the merge
            // before the result is saved.
            result = generateNewCategories(remote, CategoriesSettings.getInstance(mContext).getConfiguration());
            CategoriesSettings.getInstance(mContext).saveConfiguration(result);
        }
        catch (Exception e) {
            Log.w(TAG, "sync categories failed, use local categories now", e);
            // load from local persistence
            result = CategoriesSettings.getInstance(mContext).getConfiguration();
        }
        return result;
    }

    // generate new config keeping current config and add new ressorts
    private List<Ressort> generateNewCategories(List<Ressort> new_config, List<Ressort> current_config) {

        List<Ressort> merged_configs = new ArrayList<>();
        List<Ressort> ressortsActionTiles = createActionTiles();
        Ressort specialRessort = createSpecialRessort(mContext);

        if (current_config.isEmpty()) {
            for (Ressort ressort : new_config) {
                ressort.setActive(!ressort.getOptional());
                merged_configs.add(ressort);
            }

            merged_configs.addAll(ressortsActionTiles);
            merged_configs.add(specialRessort);
            return merged_configs;
        }

        boolean isElementInList = false;

        // Action tiles are matched by title, so a tile already saved keeps its saved state and one
        // not yet saved is appended.
        for (Ressort ressort : ressortsActionTiles) {
            isElementInList = false;
            for (Ressort localRessort : current_config) {
                if (localRessort.getRessortTitle().equals(ressort.getRessortTitle())) {
                    isElementInList = true;
                    break;
                }
            }
            if (!isElementInList) {
                current_config.add(ressort);
            }
        }

        // first keep items from local config that are still available remotely, plus topics and action tiles
        for (Ressort r : current_config) {
            // Membership uses Ressort.equals. Saved categories the server no longer offers are
            // dropped unless they are topics or action tiles; a saved special category is replaced
            // by a fresh one that keeps only its active flag.
            if (!new_config.contains(r) && !r.isTopic() && !r.isActionTile()) {
                if (r.isSpecialRessort()) {
                    specialRessort.setActive(r.isActiveRessort());
                    merged_configs.add(specialRessort);
                }
                continue;
            }
            merged_configs.add(r);
        }

        // insert remote ressorts missing from local config after their predecessor
        for (Ressort r : new_config) {
            if (!current_config.contains(r)) {
                // Places a new category after the server category whose position is one lower: if
                // position 3's predecessor at position 2 sits at index 4 of merged_configs, the
                // new one goes to index 5. With no predecessor, or one missing from the merged
                // list, it is appended.
                int insertAfterId = r.getRessortPosition() - 1;
                r.setActive(!r.getOptional());

                Ressort insertAfterRessort = null;
                if (insertAfterId >= 0) {
                    for (Ressort ressortIt : new_config) {
                        if (ressortIt.getRessortPosition() == insertAfterId) {
                            insertAfterRessort = ressortIt;
                            break;
                        }
                    }
                }
                int insertAt = merged_configs.size();
                if (insertAfterRessort != null) {
                    int insertAfter = merged_configs.indexOf(insertAfterRessort);
                    if (insertAfter != -1) {
                        insertAt = insertAfter + 1;
                    }
                }
                merged_configs.add(insertAt, r);
            }
        }

        // sort categories: active first, then inactive remote ressorts, action tiles, special ressort, topics
        return sortRessorts(merged_configs, new_config, ressortsActionTiles);
    }

    /**
     * Builds the final order in passes: active entries in merged order, then inactive server
     * categories in server order, inactive action tiles in createActionTiles order, the inactive
     * special category, and inactive topics; positions then become the indexes 0 to n-1.
     */
    private List<Ressort> sortRessorts(List<Ressort> merged_configs, List<Ressort> new_config, List<Ressort> ressortsActionTiles) {
        List<Ressort> sortedRessorts = new ArrayList<>();
        Ressort specialRessort = null;

        for (Ressort ressort : merged_configs) {
            if (ressort.isActiveRessort()) {
                sortedRessorts.add(ressort);
            }
            else if (ressort.isSpecialRessort()) {
                // If several inactive special entries exist, the last one is kept.
                specialRessort = ressort;
            }
        }

        for (Ressort ressort : new_config) {
            // Looks up the merged entry equal to the server one, so its saved active flag is what
            // gets tested.
            int index = merged_configs.indexOf(ressort);
            if (index != -1) {
                Ressort ressortFind = merged_configs.get(index);
                if (!ressortFind.isActiveRessort()) {
                    sortedRessorts.add(ressortFind);
                }
            }
        }

        // Walking the fresh tile list first keeps the tiles in a fixed order regardless of where
        // they sit in merged_configs.
        for (Ressort ressortActionTile: ressortsActionTiles) {
            for (Ressort ressort : merged_configs) {
                if (ressort.isActionTile() && !ressort.isActiveRessort()) {
                    if (ressort.getRessortTitle().equals(ressortActionTile.getRessortTitle())) {
                        sortedRessorts.add(ressort);
                        break;
                    }
                }
            }
        }

        if (specialRessort != null) {
            sortedRessorts.add(specialRessort);
        }

        for (Ressort ressort : merged_configs) {
            if (ressort.isTopic() && !ressort.isActiveRessort()) {
                sortedRessorts.add(ressort);
            }
        }

        int size = sortedRessorts.size();
        // After this loop each category's position equals its index in the returned list.
        for (int i = 0; i < size; i++) {
            sortedRessorts.get(i).setRessortPosition(i);
        }

        return sortedRessorts;
    }

    private List<Ressort> createActionTiles() {
        // When the actionTilesEnabled resource is false no tiles are created and the merge adds
        // none.
        if (!mContext.getResources().getBoolean(R.bool.actionTilesEnabled)) {
            return new ArrayList<>();
        }
        List<Ressort> ressortsActionTiles = new ArrayList<>();
        Ressort regenRadar = new Ressort();
        regenRadar.setActionTile(true);
        regenRadar.setActive(true);
        regenRadar.setRessortTitle(mContext.getResources().getString(R.string.regenRadarTitle));
        regenRadar.setAction(true, mContext.getResources().getString(R.string.regenRadarUrl), false, null);
        regenRadar.setActionBackgroundId(R.drawable.actiontile_regen_radar);

        Ressort lesereporter = new Ressort();
        // The reporter tile carries an intent for ReporterActivity, stored as a URI string,
        // instead of a web address.
        Intent intent = new Intent(mContext, ReporterActivity.class);
        lesereporter.setActionTile(true);
        lesereporter.setActive(true);
        lesereporter.setRessortTitle(mContext.getResources().getString(R.string.lesereporterTitle));
        lesereporter.setAction(false, null,true, intent.toUri(0));
        lesereporter.setActionBackgroundId(R.drawable.actiontile_lesereporter);
        ressortsActionTiles.add(regenRadar);
        ressortsActionTiles.add(lesereporter);

        return ressortsActionTiles;
    }

    public static Ressort createSpecialRessort(Context context) {
        Ressort ressort = new Ressort();
        ressort.setRessortPath(Ressort.SPECIAL_PATH);

        Resources resources = context.getResources();
        // The name is looked up at runtime by resource name; getIdentifier returns 0 when no such
        // string exists, which selects the fallback title.
        int resourceId = resources.getIdentifier("spcial_ressort_name", "string", context.getPackageName());
        String name = (resourceId != 0? resources.getString(resourceId) : "Spezialressort");
        ressort.setRessortTitle(name);
        ressort.setActive(true);
        return ressort;
    }

    @Override
    protected void onPostExecute(List<Ressort> ressorts) {
        super.onPostExecute(ressorts);
        // Runs on the UI thread after doInBackground, so the callback may touch views.
        mCallback.fetched(ressorts);
    }
}

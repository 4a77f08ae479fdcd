/*
 * Fetches the user's watchlists with an HTTP GET and turns them into rows of {name, id}. The rows
 * start with an all row whose name and id are both the localized all string. Along the way it
 * updates per-user preferences: WATCH_IDS_ALL gets every watchlist id, and WATCH_IDS_NEW gets
 * every id on the first load or whenever the all marker is already in it. The handler runs only
 * for a non-null result with a non-empty Watchlists array.
 */
package com.zenlabex.neoface.watch.search.options;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenlabex.neoface.watch.R;
import com.zenlabex.neoface.watch.util.network.AbstractNetworkTask;
import com.zenlabex.neoface.watch.util.network.HttpAsynkTask;
import com.zenlabex.neoface.watch.util.preference.PreferenceUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class WatchlistInitializer {
    private Context context;

    public WatchlistInitializer(Context context) {
        this.context = context;
    }

    public void initWatchlist(final AbstractNetworkTask.ResultHandler<List<String[]>> resultHandler) {
        final SharedPreferences preferences = PreferenceUtil.getPreferences(context, true);
        final String user = preferences.getString("USER", null);
        // A per-user flag that is 0 until the first non-empty load writes 1.
        final int first = preferences.getInt(user + "First", 0);
        final SharedPreferences.Editor editor = preferences.edit();
        new HttpAsynkTask(context, new HttpAsynkTask.ResultHandler() {
            @Override
            public void processResult(JSONObject result) throws Exception {
                if (result != null) {
                    JSONArray jsonArray = result.optJSONArray("Watchlists");
                    List<String[]> values = new ArrayList<String[]>();

                    // Falls back to an empty set when nothing is saved for this user.
                    Set<String> selected = preferences.getStringSet(
                            user + "WATCH_IDS_NEW", new HashSet<String>());

                    Set<String> selectedAll = new HashSet<String>();
                    if (jsonArray != null && jsonArray.length() > 0) {
                        // On first load everything is selected
                        if (first == 0) {
                            selected.add(context.getString(R.string.all));
                        }
                        values.add(0, new String[]{context.getString(R.string.all), context.getString(R.string.all)});
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            // getString throws if a watchlist object lacks Name or WatchlistId,
                            // which stops processing before anything is saved.
                            values.add(new String[]{jsonObject.getString("Name"), jsonObject.getString("WatchlistId")});
                            selectedAll.add(jsonObject.getString("WatchlistId"));
                            // If the all marker was saved, a newly added watchlist is selected
                            // too. Without the marker, the saved ids stay as they are, and the
                            // adapter later drops those no longer listed.
                            if (first == 0 || selected.contains(context.getString(R.string.all))) {
                                selected.add(jsonObject.getString("WatchlistId"));
                            }
                        }
                        editor.putStringSet(user + "WATCH_IDS_NEW", selected).commit();
                        editor.putStringSet(user + "WATCH_IDS_ALL", selectedAll).commit();
                        // The flag is written only after a non-empty list, so an empty first fetch
                        // still selects everything next time.
                        if (first == 0) {
                            editor.putInt(user + "First", 1).commit();
                        }
                        if (resultHandler != null) {
                            resultHandler.processResult(values);
                        }
                    }
                }
            }
        }, new HttpAsynkTask.ErrorHandler(context) {
            @Override
            public void processError(String errorDescription) {
                super.processError(errorDescription);
            }
        }, HttpAsynkTask.GET) {
        }.executeTask("/NEC.Identity.NeoFace.Mobile.Service/Watchlists");
    }

    /**
     * Refreshes the stored selections without a UI callback; a null handler is skipped after the
     * preferences are written.
     */
    public void initWatchlist() {
        initWatchlist(null);
    }
}

/*
 * Backs the results grid with the match JSON objects. It keeps an unfiltered copy, and reset()
 * refills the visible list with the matches whose watchlist id is among the ones stored in
 * preferences. Each cell is built by ResultViewHelper in SEARCH_DETAILS mode, at a width that fits
 * as many columns of at least the grid column width as the display allows. The static imageWidth
 * is shared by all instances, so the most recent computation applies.
 */
package com.zenlabex.neoface.watch.search.resuls;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;

import com.zenlabex.neoface.watch.R;
import com.zenlabex.neoface.watch.SubjectDetailsActivity;
import com.zenlabex.neoface.watch.dto.Match;
import com.zenlabex.neoface.watch.util.preference.PreferenceUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class SearchResultsAdapter extends ArrayAdapter<JSONObject> {
    private static int imageWidth;
    /**
     * Unfiltered results; reset() reads them and never modifies them.
     */
    private List<JSONObject> original;
    private Uri imageCaptureUri;


    public SearchResultsAdapter(Context context, List<JSONObject> objects, Uri imageCaptureUri) {
        super(context, R.layout.view_search_results_item, objects);
        original = new ArrayList<>(objects);
        this.imageCaptureUri = imageCaptureUri;

        initImageWidth();
    }

    /**
     * Fits as many columns of grid_column_width as possible, then spreads the leftover width
     * across them. With width 1080, grid 350 and padding 16: 3 columns, each (1080−32)/3 = 349.
     * That is narrower than 350, so it drops to 2 columns of (1080−16)/2 = 532. A display narrower
     * than one column gives a single full-width column.
     */
    private void initImageWidth() {
        int padding = getContext().getResources().getDimensionPixelSize(R.dimen.default_padding);
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int width = display.getWidth();
        int gridImageWidth = getContext().getResources().getDimensionPixelSize(R.dimen.grid_column_width);
        imageWidth = gridImageWidth;
        int imagesPerRow = width / imageWidth;
        if (imagesPerRow == 0) {
            imagesPerRow = 1;
        }
        imageWidth = (width - (imagesPerRow - 1) * padding) / imagesPerRow;

        if (imagesPerRow > 1) {
            if (gridImageWidth > imageWidth) {
                imagesPerRow--;
                imageWidth = (width - (imagesPerRow - 1) * padding) / imagesPerRow;
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View container;
        if (convertView == null) {
            // The width is applied only when a cell is inflated; recycled cells keep the width
            // they were created with.
            container = ResultViewHelper.createView(parent, imageWidth);
        } else {
            container = convertView;
        }
        ViewHolder viewHolder = (ViewHolder) container.getTag();
        final JSONObject jsonObject = getItem(position);
        ResultViewHelper.initView(viewHolder, new Match(jsonObject), ResultViewHelper.InitType.SEARCH_DETAILS);

        container.findViewById(R.id.contentBtn).setVisibility(View.VISIBLE);
        // The listener is set again on every bind so that a recycled cell opens the item now at
        // this position.
        container.findViewById(R.id.contentBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), SubjectDetailsActivity.class);
                intent.putExtra("DATA", jsonObject.toString());
                intent.putExtra("ORIGIN_IMAGE", imageCaptureUri);
                ((Activity) getContext()).startActivityForResult(intent, SearchResultsActivity.FILTER_CODE);
            }
        });

        return container;
    }

    /**
     * Recomputes the width and refills the list from the unfiltered copy. An empty id set shows
     * every match; otherwise only matches whose Watchlist/WatchlistId is in the set. clear() comes
     * first so entries are not added twice.
     */
    public void reset() {
        initImageWidth();
        SharedPreferences preferences = PreferenceUtil.getPreferences(getContext(), true);
        String user = preferences.getString("USER", null);
        Set<String> ids = preferences.getStringSet(user + "WATCH_IDS_NEW", new HashSet<String>());

        clear();

        for (JSONObject o : original) {
            double score = Double.parseDouble(o.optString("Score")) * 100;
            String watchListId = o.optJSONObject("SubjectInfo").optJSONObject("Watchlist").optString("WatchlistId");
            if (ids.isEmpty() || ids.contains(watchListId)) {
                add(o);
            }
        }

        notifyDataSetChanged();
    }
}

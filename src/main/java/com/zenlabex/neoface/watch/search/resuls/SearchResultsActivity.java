/*
 * Shows the match results of a face search, passed in as a JSON string under the RESULT extra,
 * together with the Uri of the searched photo. An adapter filters the results by the watchlist ids
 * stored in preferences. refreshAdapter then shows either a grid or, for exactly one match, a
 * single full-size card in a scroll view. When the filter screen or a details screen returns
 * RESULT_OK, the photo is uploaded again with a filter built from preferences and the adapter is
 * replaced. onCreate must have set up gridView before a re-search completes, because the result
 * handler reuses it.
 */
package com.zenlabex.neoface.watch.search.resuls;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.zenlabex.neoface.watch.FontActivity;
import com.zenlabex.neoface.watch.MainActivity;
import com.zenlabex.neoface.watch.R;
import com.zenlabex.neoface.watch.SubjectDetailsActivity;
import com.zenlabex.neoface.watch.dto.Match;
import com.zenlabex.neoface.watch.search.options.FilterActivity;
import com.zenlabex.neoface.watch.util.Constants;
import com.zenlabex.neoface.watch.util.ControlUtils;
import com.zenlabex.neoface.watch.util.network.AbstractNetworkTask;
import com.zenlabex.neoface.watch.util.network.FormFileTask;
import com.zenlabex.neoface.watch.util.network.HttpAsynkTask;
import com.zenlabex.neoface.watch.util.preference.PreferenceUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultsActivity extends FontActivity {
    /**
     * The same request code is used for the filter screen and for the subject details screens. An
     * OK result from either one therefore triggers a new search.
     */
    static final int FILTER_CODE = 403;
    /**
     * Raw response text as received in the starting intent.
     */
    String data;
    private GridView gridView;
    private SearchResultsAdapter resultsAdapter;
    /**
     * Uri of the photo that was searched; it is sent again on re-search and passed on to the
     * details screens.
     */
    private Uri imageCaptureUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_results);

        data = getIntent().getStringExtra("RESULT");
        imageCaptureUri = (Uri) getIntent().getParcelableExtra("ORIGIN_IMAGE");

        // Without RESULT none of the views, listeners or the adapter are set up, and later
        // refreshes do nothing because the adapter stays null.
        if (data != null) {
            JSONObject json;
            try {
                json = new JSONObject(data);
            } catch (JSONException e) {
                e.printStackTrace();
                // Malformed JSON also leaves the screen without an adapter or button listeners.
                return;
            }
            // optJSONArray gives null when the key is missing, which counts as no results.
            JSONArray matchResults = json.optJSONArray("MatchResults");
            ((TextView) findViewById(R.id.subjectsFoundTxt)).setText((matchResults == null ? 0 : matchResults.length()) + " subjects found");
            gridView = (GridView) findViewById(R.id.gridView);
            // The empty view is shown in place of the grid when the filtered adapter has no items.
            gridView.setEmptyView(findViewById(android.R.id.empty));
            resultsAdapter = new SearchResultsAdapter(this, getObjects(matchResults), imageCaptureUri);
            gridView.setAdapter(resultsAdapter);
            findViewById(R.id.searchOptionsBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(SearchResultsActivity.this, FilterActivity.class);
                    intent.putExtra("IsDefault", false);
                    startActivityForResult(intent, FILTER_CODE);
                }
            });
            findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Back opens MainActivity as a new screen rather than finishing this one.
                    Intent intent = new Intent(SearchResultsActivity.this, MainActivity.class);
                    startActivity(intent);
                }
            });
            // Applies the watchlist filter straight away. This also replaces the subjects found
            // text with the filtered match count.
            refreshAdapter();
        }
    }

    /**
     * Shows the only remaining result as one card with a details button. Removing all views first
     * stops repeated refreshes from stacking cards.
     */
    private void initSingleResult(final JSONObject jsonObject) {
        View scrollView = findViewById(R.id.scrollView);
        ViewGroup viewGroup = (ViewGroup) findViewById(R.id.resultContainer);
        viewGroup.removeAllViews();
        scrollView.setVisibility(View.VISIBLE);

        // Two columns in portrait and three otherwise. For example, a 1080-pixel-wide display in
        // portrait gives a card width of 540.
        int columns = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 2 : 3);
        int width = getWindow().getWindowManager().getDefaultDisplay().getWidth() / columns;
        View container = ResultViewHelper.createView(viewGroup, width);
        // SEARCH_DETAILS hides the date, camera, security and location rows and keeps the score.
        ResultViewHelper.initView((ViewHolder) container.getTag(), new Match(jsonObject), ResultViewHelper.InitType.SEARCH_DETAILS);
        viewGroup.addView(container);

        container.findViewById(R.id.contentBtn).setVisibility(View.VISIBLE);
        container.findViewById(R.id.contentBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SearchResultsActivity.this, SubjectDetailsActivity.class);
                intent.putExtra("DATA", jsonObject.toString());
                intent.putExtra("ORIGIN_IMAGE", imageCaptureUri);
                startActivityForResult(intent, FILTER_CODE);
            }
        });
    }

    /**
     * Copies the array entries in order; a missing or empty array gives an empty list.
     */
    private List<JSONObject> getObjects(JSONArray array) {
        List<JSONObject> result = new ArrayList<>();
        if (array == null || array.length() == 0) {
            return result;
        } else {
            JSONObject object;
            for (int i = 0; i < array.length(); i++) {
                object = array.optJSONObject(i);
                result.add(object);
            }
            return result;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Widths and the single-card layout depend on the display width, so they are recomputed
        // when the orientation changes.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ||
                newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ||
                newConfig.orientation == Configuration.ORIENTATION_UNDEFINED) {
            refreshAdapter();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate, so the views from setContentView exist; the options button is
        // treated as a TextView for its font.
        ControlUtils.setFont((TextView) findViewById(R.id.subjectsFoundTxt), "fonts/Exo/Exo-SemiBold.ttf");
        ControlUtils.setFont((TextView) findViewById(R.id.searchOptionsBtn), "fonts/Exo/Exo-SemiBold.ttf");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result that does not match is passed to the base class unchanged.
        if (requestCode == FILTER_CODE && resultCode == RESULT_OK) {
            searchSubject();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * reset() rebuilds the visible list from the unfiltered copy. Exactly one match shows the
     * single card; zero or several show the grid, which falls back to its empty view when there
     * are none. The label then reads, for example, 1 match found or 3 matches found.
     */
    private void refreshAdapter() {
        if (resultsAdapter != null) {
            resultsAdapter.reset();
            if (resultsAdapter.getCount() == 1) {
                gridView.setVisibility(View.GONE);
                initSingleResult(resultsAdapter.getItem(0));
            } else {
                findViewById(R.id.scrollView).setVisibility(View.GONE);
                gridView.setVisibility(View.VISIBLE);
            }
            ((TextView) findViewById(R.id.subjectsFoundTxt)).setText(resultsAdapter.getCount() + (resultsAdapter.getCount() == 1 ? " match" : " matches") + " found");
        }
    }

    /**
     * Does nothing without the original photo Uri. Otherwise it shows a horizontal progress
     * dialog, builds the filter, and uploads the photo and filter as form fields to the search
     * service.
     */
    private void searchSubject() {
        if (imageCaptureUri != null) {
            String[] candidatesValues = getResources().getStringArray(R.array.candidates_values);

            SharedPreferences preferences = PreferenceUtil.getPreferences(this, true);
            String user = preferences.getString("USER", null);
            // This unprefixed key is only the fallback for the per-user key read further down. The
            // first candidates_values entry is the fallback when neither is set.
            String defaultMaxMatches = preferences.getString(
                    "MobileClient.SearchSubjectMaxMatchesCount", candidatesValues[0]);


            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Loading...");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setProgress(0);
            progressDialog.show();

            // The keys are prefixed with the stored user name, so each user keeps separate
            // watchlist choices.
            Set<String> watchListIds = preferences.getStringSet(user + "WATCH_IDS_NEW", new HashSet<String>());
            Set<String> watchListIdsAll = preferences.getStringSet(user + "WATCH_IDS_ALL", new HashSet<String>());
            // The localized all entry is a label, not a watchlist id. It is taken out of the set
            // before the array is built and then put back afterwards.
            boolean exist = watchListIds.contains(getString(R.string.all));
            if (exist) {
                watchListIds.remove(getString(R.string.all));
            }
            JSONArray jsonArray = new JSONArray(watchListIds);
            JSONObject filterJson = new JSONObject();
            if (exist) {
                watchListIds.add(getString(R.string.all));
            }
            try {
                // With no specific watchlist selected, every known watchlist id is sent.
                if (jsonArray.length() == 0) {
                    jsonArray = new JSONArray(watchListIdsAll);
                }
                filterJson.put("WatchListIds", jsonArray);
                filterJson.put("MaxMatchesCount", preferences.getString(user + "MobileClient.SearchSubjectMaxMatchesCount", defaultMaxMatches));
                filterJson.put("MatchThreshold", Constants.MATCH_THRESHOLD);
            } catch (JSONException e) {
                // JSONException is rethrown unchecked, which ends the search with a crash rather
                // than a silent return.
                throw new RuntimeException(e);
            }

            new FormFileTask(this, new FormFileTask.ResultHandler() {
                @Override
                public void processResult(String data) throws Exception {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    JSONObject json;
                    try {
                        json = new JSONObject(data);
                        // The activity's intent now carries the new response under RESULT; the
                        // data field keeps the old text.
                        getIntent().putExtra("RESULT", data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }
                    JSONArray matchResults = json.optJSONArray("MatchResults");
                    ((TextView) findViewById(R.id.subjectsFoundTxt)).setText((matchResults == null ? 0 : matchResults.length()) + " subjects found");
                    // A new adapter replaces the old one, so its unfiltered copy is the new
                    // response. refreshAdapter then filters it and picks the grid or the
                    // single-card layout.
                    resultsAdapter = new SearchResultsAdapter(SearchResultsActivity.this, getObjects(matchResults), imageCaptureUri);
                    gridView.setAdapter(resultsAdapter);
                    refreshAdapter();
                }
            }, new HttpAsynkTask.ErrorHandler(this) {
                @Override
                public void processError(String error) {
                    // The base handler runs first, and then the dialog is closed.
                    super.processError(error);
                    progressDialog.dismiss();
                }
            }, new AbstractNetworkTask.LoadProgressListener<Integer>() {
                @Override
                public void onLoad(Integer progress) {
                    // Upload progress from the task drives the dialog's horizontal bar.
                    progressDialog.setProgress(progress);
                }
            }).addParam("SubjectPhoto", imageCaptureUri)
                    .addParam("Filter", filterJson.toString())
                    .executeTask("/NEC.Identity.NeoFace.Mobile.Service/SearchSubject2");
        }
    }
}

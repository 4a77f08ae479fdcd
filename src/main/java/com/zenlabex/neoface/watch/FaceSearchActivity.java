/*
 * Takes a face photo, lets the user retake it or open search filters, and sends it with a JSON
 * filter to the search service as a form upload. The filter is built from the selected watchlist
 * ids, a max-match count read from preferences keyed by the stored user name, and a fixed
 * threshold. A progress dialog tracks the upload; on success the cached files are deleted and the
 * raw response and photo URI go to SearchResultsActivity.
 */
package com.zenlabex.neoface.watch;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zenlabex.neoface.watch.search.options.FilterActivity;
import com.zenlabex.neoface.watch.search.resuls.SearchResultsActivity;
import com.zenlabex.neoface.watch.util.Constants;
import com.zenlabex.neoface.watch.util.ControlUtils;
import com.zenlabex.neoface.watch.util.network.AbstractNetworkTask;
import com.zenlabex.neoface.watch.util.network.FormFileTask;
import com.zenlabex.neoface.watch.util.network.HttpAsynkTask;
import com.zenlabex.neoface.watch.util.preference.PreferenceUtil;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaceSearchActivity extends AbstractGetImageActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture_photo);
        initCache();

        findViewById(R.id.retakeBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retake deletes the current cached files before a new image is picked.
                deleteFiles();
                selectImage();
            }
        });

        findViewById(R.id.searchBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentUri != null) {
                    searchSubject();
                }
            }
        });
        findViewById(R.id.searchOptionsBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FaceSearchActivity.this, FilterActivity.class);
                startActivity(intent);
            }
        });

        // Only a fresh start opens the picker; after recreation no picker is opened.
        if (savedInstanceState == null) {
            selectImage();
        }
    }

    private void searchSubject() {
        if (currentUri != null) {
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Loading...");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setProgress(0);
            progressDialog.setCancelable(false);
            progressDialog.show();

            String[] candidatesValues = getResources().getStringArray(R.array.candidates_values);
            SharedPreferences preferences = PreferenceUtil.getPreferences(this, true);
            // The keys below are prefixed with the user name, so each user keeps separate
            // selections; with no stored user, string concatenation makes the prefix "null".
            String user = preferences.getString("USER", null);
            // The max-match count falls back in order: the user-prefixed key, then this unprefixed
            // key, then the first entry of candidates_values.
            String defaultMaxMatches = preferences.getString("MobileClient.SearchSubjectMaxMatchesCount", candidatesValues[0]);
            Set<String> watchListIds = preferences.getStringSet(user + "WATCH_IDS_NEW", new HashSet<String>());
            Set<String> watchListIdsAll = preferences.getStringSet(user + "WATCH_IDS_ALL", new HashSet<String>());
            // The "all" entry is a marker, not an id, so it is removed before the set becomes JSON
            // and added back afterwards, leaving the set's contents as they were; {all, A, B}
            // sends [A, B].
            boolean exist = watchListIds.contains(getString(R.string.all));
            if (exist) {
                watchListIds.remove(getString(R.string.all));
            }
            JSONArray jsonArray = new JSONArray(watchListIds);
            JSONObject jsonObject = new JSONObject();
            try {
                // With no explicit ids, including when only "all" was selected, every id from
                // WATCH_IDS_ALL is sent; {all} sends the full list.
                if (jsonArray.length() == 0) {
                    jsonArray = new JSONArray(watchListIdsAll);
                }
                jsonObject.put("WatchListIds", jsonArray);
                jsonObject.put("MaxMatchesCount", preferences.getString(user + "MobileClient.SearchSubjectMaxMatchesCount", defaultMaxMatches));
                jsonObject.put("MatchThreshold", Constants.MATCH_THRESHOLD);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            if (exist) {
                watchListIds.add(getString(R.string.all));
            }
            // On success the dialog closes and the cached files are deleted before the results
            // screen opens with the raw response and the photo URI; on error the base handler runs
            // and the dialog closes.
            new FormFileTask(this, new FormFileTask.ResultHandler() {
                @Override
                public void processResult(String result) throws Exception {
                    progressDialog.dismiss();
                    deleteFiles();
                    Intent intent = new Intent(FaceSearchActivity.this, SearchResultsActivity.class);
                    intent.putExtra("RESULT", result);
                    intent.putExtra("ORIGIN_IMAGE", currentUri);
                    startActivity(intent);
                }
            }, new HttpAsynkTask.ErrorHandler(this) {
                @Override
                public void processError(String error) {
                    super.processError(error);
                    progressDialog.dismiss();
                }
            }, new AbstractNetworkTask.LoadProgressListener<Integer>() {
                @Override
                public void onLoad(Integer progress) {
                    progressDialog.setProgress(progress);
                }
            }).addParam("SubjectPhoto", currentUri)
                    .addParam("Filter", jsonObject.toString())
                    .executeTask("/NEC.Identity.NeoFace.Mobile.Service/SearchSubject2");
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Runs after super, so these button fonts are the last ones applied.
        super.onPostCreate(savedInstanceState);
        ControlUtils.setFont((TextView) findViewById(R.id.retakeBtn), "fonts/Exo/Exo-SemiBold.ttf");
        ControlUtils.setFont((TextView) findViewById(R.id.searchBtn), "fonts/Exo/Exo-Bold.ttf");
        ControlUtils.setFont((TextView) findViewById(R.id.searchOptionsBtn), "fonts/Exo/Exo-SemiBold.ttf");

    }
}

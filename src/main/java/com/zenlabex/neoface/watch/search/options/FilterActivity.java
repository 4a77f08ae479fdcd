/*
 * Lets the user choose which watchlists a face search covers and the maximum number of candidates
 * it returns, then saves both under keys prefixed with the stored user name. onCreate reads the
 * current candidate count, starts the asynchronous watchlist fetch and puts a header with the
 * count picker into the options container. When the fetch returns a non-empty list, the header is
 * rebuilt and moved into the list view. Apply writes the adapter's selected ids and the chosen
 * count and finishes with RESULT_OK; Back finishes with RESULT_CANCELED.
 */
package com.zenlabex.neoface.watch.search.options;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlabex.neoface.watch.FontActivity;
import com.zenlabex.neoface.watch.R;
import com.zenlabex.neoface.watch.util.ControlUtils;
import com.zenlabex.neoface.watch.util.network.AbstractNetworkTask;
import com.zenlabex.neoface.watch.util.preference.PreferenceUtil;

import java.util.Arrays;
import java.util.List;

public class FilterActivity extends FontActivity {

    private TextView candidateListValueTxt;
    private ListView listView;

    private WatchlistAdapter adapter;
    /**
     * The chosen candidate count as a string from candidates_values, shared by onCreate, the
     * header and the picker dialog.
     */
    String candidates;
    /**
     * Index of candidates in candidates_values, or -1 when the value is not in the array. While it
     * stays -1, Apply does not save the count.
     */
    int candidateNum = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);

        final String[] candidatesValues = getResources().getStringArray(R.array.candidates_values);
        final SharedPreferences preferences = PreferenceUtil.getPreferences(this, true);
        final String user = preferences.getString("USER", null);
        String defaultMaxMatches = preferences.getString("MobileClient.SearchSubjectMaxMatchesCount", candidatesValues[0]);
        // Two-level fallback: the per-user key, then the shared default key, then the first entry
        // of candidates_values. With no USER stored, string concatenation makes the prefix "null".
        candidates = preferences.getString(user + "MobileClient.SearchSubjectMaxMatchesCount", defaultMaxMatches);
        // initWatchList runs first so listView is set before getHeader inflates against it. The
        // header stays in the options container unless a non-empty watchlist result later moves it
        // into the list.
        initWatchList();
        ((ViewGroup) findViewById(R.id.optionsContainer)).addView(getHeader());
    }

    /**
     * Inflates a fresh header on every call and rebinds candidateListValueTxt to it, so after a
     * second call the field points at the list header. applyBtn belongs to the activity, not the
     * header, so each call replaces its earlier click listener.
     */
    private View getHeader() {
        LayoutInflater inflater = (LayoutInflater) getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.view_filter_header, listView, false);
        candidateListValueTxt = (TextView) view.findViewById(R.id.candidateListValueTxt);

        final String[] candidatesValues = getResources().getStringArray(R.array.candidates_values);
        final SharedPreferences preferences = PreferenceUtil.getPreferences(this, true);
        final String user = preferences.getString("USER", null);
        // For example, a stored value at index 1 of the array gives candidateNum 1. A value not in
        // the array gives -1, and the dialog then opens with no item checked.
        candidateNum = Arrays.asList(candidatesValues).indexOf(candidates);
        candidateListValueTxt.setText(candidates);
        final SharedPreferences.Editor editor = preferences.edit();

        view.findViewById(R.id.candidateCount).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder
                        (new ContextThemeWrapper(FilterActivity.this, R.style.DialogStyle));
                // Picking an item only updates the label and the in-memory fields; nothing is
                // saved until Apply.
                builder.setSingleChoiceItems(R.array.candidates_values, candidateNum,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    candidateListValueTxt.setText(candidatesValues[which]);
                                    candidateNum = which;
                                    candidates = candidatesValues[candidateNum];
                                    dialog.dismiss();
                                } catch (Exception e) {
                                    finish();
                                }
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        findViewById(R.id.applyBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (adapter != null) {
                        // The adapter is null until the watchlist fetch returns, so pressing Apply
                        // earlier leaves the stored watchlist selection unchanged.
                        editor.putStringSet(user + "WATCH_IDS_NEW", adapter.getSelectedIds()).commit();
                    }

                    // Writes the count only when it matches an entry of candidates_values. Each
                    // put is committed synchronously before the activity finishes.
                    if (candidateNum >= 0) {
                        editor.putString(user + "MobileClient.SearchSubjectMaxMatchesCount", candidatesValues[candidateNum]).commit();
                    }
                    setResult(RESULT_OK);
                    finish();
                } catch (Exception e) {
                    finish();
                }
            }
        });

        return view;
    }

    @Override
    public void onBackPressed() {
        try {
            // RESULT_CANCELED lets the caller tell Back apart from Apply; any exception here is
            // swallowed.
            setResult(RESULT_CANCELED);
            finish();
        } catch (Exception e) {
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        ControlUtils.setFont((TextView) findViewById(R.id.searchOptionsTxt), "fonts/Exo/Exo-SemiBold.ttf");
    }

    private void initWatchList() {
        listView = (ListView) findViewById(R.id.listView);
        listView.setEmptyView(findViewById(android.R.id.empty));

        // The fetch is asynchronous. processResult runs later with rows of {name, id}, and the
        // first row is the all entry.
        new WatchlistInitializer(FilterActivity.this)
                .initWatchlist(new AbstractNetworkTask.ResultHandler<List<String[]>>() {

            @Override
            public void processResult(List<String[]> values) throws Exception {
                adapter = new WatchlistAdapter(FilterActivity.this, values);
                if (!values.isEmpty()) {
                    ((ViewGroup) findViewById(R.id.optionsContainer)).removeAllViews();
                    // The header moves out of the options container into the list as a
                    // non-selectable header, so it scrolls with the watchlists. getHeader inflates
                    // a new view and rewires applyBtn.
                    listView.addHeaderView(getHeader(), null, false);
                }
                listView.setAdapter(adapter);
            }
        });
    }
}

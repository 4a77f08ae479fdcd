/*
 * Runs a two-page enrolment screen: the first page holds a face photo, which the server may vet
 * before Next unlocks, and the second collects first and last name, an enabled flag and one target
 * watchlist. Watchlists are fetched once as JSON into an ordered map that also drives the
 * hand-built radio buttons, and the chosen id lives in watchlistId, which the radio listeners and
 * the restore path both write. On submit the fields are checked in turn, the names are escaped and
 * URL-encoded, and a form upload sends the subject info with the photo while a progress dialog
 * tracks it. Names, selection, page and the watchlist list go into the saved-state bundle, so a
 * recreated screen skips picking a new photo and, when a non-empty list was saved, skips the
 * fetch.
 */
package com.zenlabex.neoface.watch;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.zenlabex.neoface.watch.dto.WatchList;
import com.zenlabex.neoface.watch.util.ControlUtils;
import com.zenlabex.neoface.watch.util.NotificationUtils;
import com.zenlabex.neoface.watch.util.ServerVersion;
import com.zenlabex.neoface.watch.util.ValueUtils;
import com.zenlabex.neoface.watch.util.network.AbstractNetworkTask;
import com.zenlabex.neoface.watch.util.network.FormFileTask;
import com.zenlabex.neoface.watch.util.network.HttpAsynkTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EnrollmentActivity extends AbstractGetImageActivity {
    /**
     * FIRST_STATE is the page with Next shown and SECOND_STATE the page with Submit shown,
     * matching the two children of viewSwitcher.
     */
    private static final int FIRST_STATE = 0;
    private static final int SECOND_STATE = 1;
    private Button nextBtn;
    private Button submitBtn;
    private ViewSwitcher viewSwitcher;
    private EditText lastNameTxt;
    private EditText firstNameTxt;
    private CheckBox enabledCheckBox;
    /**
     * Id of the chosen watchlist; createRadioGroup sets it for the preselected entry, restoreState
     * reloads it, and the radio listener sets it to a button's tag or to null when that button is
     * unchecked.
     */
    private String watchlistId;
    /**
     * Id of the last watchlist whose isDefault() is 1; createRadioGroup preselects it.
     */
    private String defaultWatchlistId;
    private RadioGroup radioGroup;
    private Integer radioButtonId;
    /**
     * The upload's dialog; it goes with this screen when the screen is destroyed.
     */
    private ProgressDialog progressDialog;
    /**
     * Maps a radio button id to a (watchlist id, display name) pair. Server data is keyed by the
     * id's hashCode, while restoreState keys entries by position 0, 1, 2; the LinkedHashMap keeps
     * insertion order, so the buttons appear in that order.
     */
    private Map<Integer, Pair<String, String>> watchlists = new LinkedHashMap<Integer, Pair<String, String>>();
    /**
     * Reading a static field here works: NAME_PATTERN is set when the class loads, before any
     * instance exists.
     */
    private Pattern namePattern = Pattern.compile(NAME_PATTERN);
    /**
     * Matches an empty string, or one whose first character is a word character, digit,
     * apostrophe, comma, period, hyphen, U+2019 or one in the listed Unicode ranges, followed by
     * any of those or whitespace; "Anne Marie" passes but " Anne" with a leading space fails.
     */
    private static String NAME_PATTERN =
            "^([\\u00BF-\\u1FFF\\u2C00-\\uD7FF\\w\\d\\'\\,\\.\\u2019-][\\s\\u00BF-\\u1FFF\\u2C00-\\uD7FF\\w\\d\\'\\,\\.\\u2019-]*)?$";
    private int state = FIRST_STATE;
    /**
     * Joins a watchlist id and name into one string for the bundle; if either contains this
     * sequence, the split in restoreState cannot recover the pair.
     */
    private static final String DELIMETER = "\t\t\t";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enrollment);
        initCache();
        lastNameTxt = (EditText) findViewById(R.id.lastNameTxt);
        firstNameTxt = (EditText) findViewById(R.id.firstNameTxt);

        lastNameTxt.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Names over 99 characters are only greyed; nothing here truncates them or blocks
                // submission.
                if (lastNameTxt.getText().toString().length() > 99) {
                    lastNameTxt.setTextColor(Color.GRAY);
                } else {
                    lastNameTxt.setTextColor(Color.BLACK);
                }
            }

        });

        firstNameTxt.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (firstNameTxt.getText().toString().length() > 99) {
                    firstNameTxt.setTextColor(Color.GRAY);
                    lastNameTxt.setCursorVisible(true);
                } else {
                    firstNameTxt.setTextColor(Color.BLACK);
                }
            }

        });

        enabledCheckBox = (CheckBox) findViewById(R.id.enabledCheckBox);

        findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        viewSwitcher = (ViewSwitcher) findViewById(R.id.viewSwitcher);
        nextBtn = (Button) findViewById(R.id.nextBtn);
        submitBtn = (Button) findViewById(R.id.submitBtn);
        // Switches to the details page; checkPhoto keeps this button disabled until the photo is
        // accepted.
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewSwitcher.showNext();
                nextBtn.setVisibility(View.GONE);
                submitBtn.setVisibility(View.VISIBLE);
                state = SECOND_STATE;
            }
        });
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in the order first name, last name, watchlist, photo, and &&
                // stops at the first blank one, so only one toast appears; with both names empty,
                // only the first-name message shows. The name patterns are tried only after all
                // four pass.
                String lastName = lastNameTxt.getText().toString();
                String firstName = firstNameTxt.getText().toString();
                if (!isEmptyParameter(firstName, R.string.firstname_empty)
                        && !isEmptyParameter(lastName, R.string.lastname_empty)
                        && !isEmptyParameter(watchlistId, R.string.watchlist_empty) && !isEmptyParameter(currentUri, R.string.image_empty))
                {
                    if(!namePattern.matcher(firstName).matches()) {
                        NotificationUtils.createErrorDialog(EnrollmentActivity.this, R.string.invalid_firstname);
                    } else if(!namePattern.matcher(lastName).matches()) {
                        NotificationUtils.createErrorDialog(EnrollmentActivity.this, R.string.invalid_lasttname);
                    } else {
                        enrollSubject();
                    }
                }
            }
        });
        // Restoring refills watchlists before the emptiness check below, so a recreated screen
        // skips the network fetch; only a fresh start opens the image picker.
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        } else {
            selectImage();
        }
        if (watchlists.isEmpty()) {
            loadWatchlist();
        } else {
            createRadioGroup();
        }
    }

    /**
     * Fetches watchlists with a GET and, when the response holds a non-empty Watchlists array,
     * replaces the map and rebuilds the buttons. A null result shows a toast; a missing or empty
     * array leaves the map and the buttons unchanged.
     */
    private void loadWatchlist() {
        new HttpAsynkTask(this, new HttpAsynkTask.ResultHandler() {
            @Override
            public void processResult(JSONObject result) throws Exception {
                if (result == null) {
                    createToast(R.string.empty_watchlist);
                } else {
                    JSONArray jsonArray = result.optJSONArray("Watchlists");
                    if (jsonArray != null && jsonArray.length() > 0) {
                        watchlists.clear();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            WatchList watchList = new WatchList(jsonArray.getJSONObject(i));
                            // Keying by the id's hashCode gives each watchlist an integer that is
                            // reused as its radio button id; two ids with the same hash keep only
                            // the later entry.
                            watchlists.put(watchList.getWatchlistId().hashCode(), new Pair<String, String>(watchList.getWatchlistId(), watchList.getName()));
                            if (watchList.isDefault() == 1) {
                                defaultWatchlistId = watchList.getWatchlistId();
                            }
                        }
                        createRadioGroup();
                    }
                }
            }
        }, new HttpAsynkTask.ErrorHandler(this), HttpAsynkTask.GET).executeTask("/NEC.Identity.NeoFace.Mobile.Service/Watchlists");
    }

    /**
     * Adds one radio button per map entry, in map order, and preselects the one matching
     * watchlistId or the default. Single selection comes from the listener below, which unchecks
     * the other buttons itself.
     */
    private void createRadioGroup() {
        RadioGroup container = (RadioGroup) findViewById(R.id.watchlistRadioGroup);
        final List<RadioButton> radioButtons = new ArrayList<RadioButton>();
        for (Map.Entry<Integer, Pair<String, String>> entry : watchlists.entrySet()) {
            RadioButton radioButton = new RadioButton(this);
            radioButton.setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            radioButton.setText(entry.getValue().second);
            radioButton.setTag(entry.getValue().first);
            radioButton.setId(entry.getKey());
            if (entry.getValue().first.equals(watchlistId) || entry.getValue().first.equals(defaultWatchlistId)) {
                radioButtonId = entry.getKey();
                radioButton.setChecked(true);
                watchlistId = entry.getValue().first;
            }
            radioButtons.add(radioButton);

            radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // While this loop runs, the other buttons' listeners fire with isChecked false
                    // and set watchlistId to null; the assignment after the loop then sets it to
                    // this button's tag.
                    if (isChecked) {
                        for (RadioButton radioButton : radioButtons) {
                            if (!buttonView.equals(radioButton)) {
                                radioButton.setChecked(false);
                            }
                        }
                    }
                    watchlistId = isChecked ? (String) buttonView.getTag() : null;
                }
            });
            container.addView(radioButton);
            ControlUtils.setFont(container, "fonts/Exo/Exo-Medium.ttf");
            radioButton.requestLayout();
        }
    }

    /**
     * While Submit is visible, back returns to the first page instead of leaving the screen.
     */
    @Override
    public void onBackPressed() {
        if (submitBtn.getVisibility() == View.VISIBLE) {
            viewSwitcher.showPrevious();
            nextBtn.setVisibility(View.VISIBLE);
            submitBtn.setVisibility(View.GONE);
            state = FIRST_STATE;
        } else {
            super.onBackPressed();
        }
    }

    private void restoreState(Bundle savedState) {
        enabledCheckBox.setChecked(savedState.getBoolean("ENABLED"));
        lastNameTxt.setText(savedState.getString("LastName"));
        firstNameTxt.setText(savedState.getString("FirstName"));
        watchlistId = savedState.getString("WatchlistId");
        state = savedState.getInt("STATE");

        List<String> stringWatchlists = savedState.getStringArrayList("Watchlists");
        int i = 0;
        for (String string : stringWatchlists) {
            // The -1 limit keeps trailing empty fields, so a saved entry with an empty name,
            // "id\t\t\t", splits into ["id", ""] and tokens[1] exists; without it the split
            // returns ["id"] and the index fails.
            String[] tokens = string.split(DELIMETER, -1);
            watchlists.put(i++, new Pair<String, String>(tokens[0], tokens[1]));
        }

        // Clicking Next in code repeats its page switch, so the restored screen reopens on the
        // details page.
        if (state == SECOND_STATE) {
            nextBtn.performClick();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        String lastName = lastNameTxt.getText().toString();
        String firstName = firstNameTxt.getText().toString();
        boolean enabled = enabledCheckBox.isChecked();
        outState.putBoolean("ENABLED", enabled);
        outState.putString("LastName", lastName);
        outState.putString("FirstName", firstName);
        outState.putString("WatchlistId", watchlistId);
        outState.putInt("STATE", state);

        // Each pair is flattened to id + DELIMETER + name, in map order, because the bundle stores
        // a string list.
        ArrayList<String> stringWatchlists = new ArrayList<String>(watchlists.size());
        for (Pair<String, String> pair : watchlists.values()) {
            stringWatchlists.add(pair.first + DELIMETER + pair.second);
        }
        outState.putStringArrayList("Watchlists", stringWatchlists);
    }

    /**
     * Shows a non-cancelable horizontal progress dialog, builds the subject JSON and posts it with
     * the photo. Success dismisses the dialog, deletes the cached files, closes the screen and
     * shows a toast; an error runs the shared handler and keeps the screen open.
     */
    private void enrollSubject() {
        if (currentUri != null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Loading...");
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setProgress(0);
            progressDialog.setCancelable(false);
            progressDialog.show();
            // quote adds JSON escaping and surrounding quotes, and the subSequence below strips
            // the two quotes before URL-encoding, so O"Neil becomes "O\"Neil", then O\"Neil, then
            // O%5C%22Neil; the form also carries Encoding=URL.
            String lastName = JSONObject.quote(lastNameTxt.getText().toString());
            String firstName = JSONObject.quote(firstNameTxt.getText().toString());
            try {
                lastName = URLEncoder.encode((String) lastName.subSequence(1, lastName.length() - 1), "UTF-8");
                firstName = URLEncoder.encode((String) firstName.subSequence(1, firstName.length() - 1), "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }
            boolean enabled = enabledCheckBox.isChecked();
            JSONObject watchlist = new JSONObject();
            JSONObject jsonObject = new JSONObject();
            try {
                watchlist.put("WatchlistId", watchlistId);
                jsonObject.put("Watchlist", watchlist);
                jsonObject.put("FirstName", firstName);
                jsonObject.put("LastName", lastName);
                jsonObject.put("Enabled", enabled);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }

            new FormFileTask(this, new FormFileTask.ResultHandler() {
                @Override
                public void processResult(String result) throws Exception {
                    progressDialog.dismiss();
                    deleteFiles();
                    finish();
                    createToast(R.string.subject_enrolled, Toast.LENGTH_SHORT);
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
            }).addParam("Encoding", "URL")
                    .addParam("SubjectInfo", jsonObject.toString())
                    .addParam("SubjectPhoto", currentUri)
                    .executeTask("/NEC.Identity.NeoFace.Mobile.Service/EnrolSubject");
        }
    }

    /**
     * Disables Next until the server accepts the photo; when compareToServerVersion reports 2.5.0
     * or newer the photo is checked, otherwise Next is enabled at once. A failed check leaves Next
     * disabled until a later check succeeds.
     */
    private void checkPhoto() {
        nextBtn.setEnabled(false);
        nextBtn.setTextColor(Color.GRAY);
        if (ServerVersion.compareToServerVersion(this, "2.5.0") >= 0) {
            new FormFileTask(this, new FormFileTask.ResultHandler() {
                @Override
                public void processResult(String result) throws Exception {
                    nextBtn.setEnabled(true);
                    nextBtn.setTextColor(Color.BLACK);
                }
            }, new HttpAsynkTask.ErrorHandler(this) {
                @Override
                public void processError(String error) {
                    super.processError(error);
                    nextBtn.setEnabled(false);
                    nextBtn.setTextColor(Color.GRAY);
                }
            }, new AbstractNetworkTask.LoadProgressListener<Integer>() {
                @Override
                public void onLoad(Integer progress) {
                }
            }).addParam("SubjectPhoto", currentUri)
                    .executeTask("/NEC.Identity.NeoFace.Mobile.Service/CheckEnrolmentPhoto");
        } else {
            nextBtn.setEnabled(true);
            nextBtn.setTextColor(Color.BLACK);
        }
    }

    @Override
    protected void onDestroy() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Each newly cropped photo is checked before Next can be used.
     */
    @Override
    protected void onCropEnd() {
        super.onCropEnd();
        checkPhoto();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        ControlUtils.setFont((TextView) findViewById(R.id.subjectEnrollTxt), "fonts/Exo/Exo-SemiBold.ttf");
    }

    /**
     * Returns true and shows a long toast with emptyText when ValueUtils.isBlank reports the value
     * blank; the Uri overload below does the same for the photo.
     */
    private boolean isEmptyParameter(String value, int emptyText) {
        if (ValueUtils.isBlank(value)) {
            createToast(emptyText, Toast.LENGTH_LONG);
            return true;
        } else {
            return false;
        }
    }

    private boolean isEmptyParameter(Uri value, int emptyText) {
        if (ValueUtils.isBlank(value)) {
            createToast(emptyText, Toast.LENGTH_LONG);
            return true;
        } else {
            return false;
        }
    }

    private void createToast(int textId) {
        createToast(textId, Toast.LENGTH_LONG);
    }

    private void createToast(int textId, int duration) {
        NotificationUtils.createToast(this, textId, duration);
    }
}

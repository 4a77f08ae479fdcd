/*
 * Shows one stored alert. It rebuilds a Match from the intent extras, lays out the subject and
 * matched result views next to each other with a custom-field panel beside them, and then marks
 * the alert as shown in the alerts database on a background thread. The delete button appears only
 * with the delete-alerts permission. The photo buttons appear only when an auto-login token is
 * stored.
 */
package com.zenlabex.neoface.watch.notification;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlabex.neoface.watch.ErrorActivity;
import com.zenlabex.neoface.watch.PhotoActivity;
import com.zenlabex.neoface.watch.R;
import com.zenlabex.neoface.watch.dto.CustomField;
import com.zenlabex.neoface.watch.dto.Match;
import com.zenlabex.neoface.watch.permission.UserPermission;
import com.zenlabex.neoface.watch.search.resuls.ResultViewHelper;
import com.zenlabex.neoface.watch.search.resuls.ViewHolder;
import com.zenlabex.neoface.watch.util.ControlUtils;
import com.zenlabex.neoface.watch.util.NotificationUtils;
import com.zenlabex.neoface.watch.util.ValueUtils;
import com.zenlabex.neoface.watch.util.preference.PreferenceUtil;

import java.util.Date;
import java.util.List;

public class AlertDetailsActivity extends ErrorActivity {

    @Override
    protected void doCreateConnectionProblemDialog() {
        // Replaces the parent's connection-problem dialog with the subject-not-found dialog.
        NotificationUtils.createSubjectNotFoundDialog(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert_details);

        // The match data comes from the RESULT string extra. Its save time and id come from
        // separate extras, and the id is 0 when the ID extra is missing.
        final Match match = new Match(getIntent().getStringExtra("RESULT"));
        match.setSaveTime((Date) getIntent().getSerializableExtra("DATE"));
        match.setId(getIntent().getIntExtra("ID", 0));

        findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        View deleteBtn = findViewById(R.id.deleteBtn);
        List<UserPermission> permissions = PreferenceUtil.provideUserPermissions(this);
        // A null permission list is treated as having no permissions, which hides the delete
        // button.
        boolean deleteAlertsEnabled = permissions != null && permissions.contains(UserPermission.DELETE_ALERTS_PERMISSION_NAME);
        deleteBtn.setVisibility(deleteAlertsEnabled ? View.VISIBLE : View.GONE);
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletes by match id on the UI thread, then closes the screen.
                new AlertsSQLHelper(AlertDetailsActivity.this).deleteMatch(match.getMatchId());
                finish();
            }
        });
        if (match.isSecurityAlert()) {
            ((TextView) findViewById(R.id.screenTitleTxt)).setText(R.string.security_alert);
        }

        // Splits the display width into 2 columns in portrait and 3 otherwise, after removing the
        // margins. For example, with a margin of 8 px and a horizontal margin of 16 px,
        // marginTotal is 8·2 + 16·2 = 48. On a 1080 px portrait display each view is then (1080 −
        // 48) / 2 = 516 px wide.
        int countViews = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 2 : 3;
        int margin = getResources().getDimensionPixelSize(R.dimen.default_padding) / 2;
        int marginTotal = margin * 2 + getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin) * 2;
        int width = (getWindow().getWindowManager().getDefaultDisplay().getWidth() - marginTotal) / countViews;


        LinearLayout container = (LinearLayout) findViewById(R.id.container);

        String autoLoginToken = PreferenceUtil.getPreferences(this, true).getString("MobileClient.AutoLogin", null);
        // A non-blank auto-login token is the only thing that turns on the photo buttons below.
        boolean isNewAPI = ValueUtils.isNotBlank(autoLoginToken);

        View answerSubjectView = ResultViewHelper.createView(container, width);
        View answerMatchedView = ResultViewHelper.createView(container, width);

        // Both views show the same match, and the InitType chooses which side of it each view
        // renders.
        ResultViewHelper.initView((ViewHolder) answerSubjectView.getTag(), match, ResultViewHelper.InitType.ALERT_SUBJECT);
        ResultViewHelper.initView((ViewHolder) answerMatchedView.getTag(), match, ResultViewHelper.InitType.ALERT_MATCH);

        ((LinearLayout.LayoutParams) answerSubjectView.getLayoutParams()).setMargins(margin, 0, 0, 0);
        ((LinearLayout.LayoutParams) answerSubjectView.getLayoutParams()).height = LinearLayout.LayoutParams.MATCH_PARENT;
        ((LinearLayout.LayoutParams) answerMatchedView.getLayoutParams()).setMargins(0, 0, margin, 0);


        // The matched view is added before the subject view, so it comes first in the container.
        // The margins set above give the subject view a left margin and the matched view a right
        // margin.
        container.addView(answerMatchedView);
        container.addView(answerSubjectView);
        if(isNewAPI) {
            answerSubjectView.findViewById(R.id.contentBtn).setVisibility(View.VISIBLE);
            answerSubjectView.findViewById(R.id.contentBtn)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(AlertDetailsActivity.this, PhotoActivity.class);
                            intent.putExtra("ID", match.getSubjectPhotoId());
                            // The subject photo is requested with ORIGINAL set to true, and the
                            // matched photo with false.
                            intent.putExtra("ORIGINAL", true);
                            startActivity(intent);
                        }
                    });
            answerMatchedView.findViewById(R.id.contentBtn).setVisibility(View.VISIBLE);
            answerMatchedView.findViewById(R.id.contentBtn)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(AlertDetailsActivity.this, PhotoActivity.class);
                            String id = match.getMatchId();
                            // A trailing "_1" is removed from the match id before the photo is
                            // requested, so "abc_1" becomes "abc". Other ids are passed unchanged.
                            if(id.endsWith("_1")) {
                                id = id.substring(0, id.length() - 2);
                            }
                            intent.putExtra("ID", id);
                            intent.putExtra("ORIGINAL", false);
                            startActivity(intent);
                        }
                    });
        }

        final List<CustomField> customFields = match.getCustomFields();
        LinearLayout infoContainer = (LinearLayout) findViewById(R.id.container_info);
        // The info panel gets the display width left after the two result views. In the 1080 px
        // portrait example that is 1080 − 2 × 516 = 48 px. On a 1920 px landscape display it is
        // 1920 − 2 × 624 = 672 px.
        ResultViewHelper.createInfoView(
                infoContainer,
                customFields,
                getWindow().getWindowManager().getDefaultDisplay().getWidth() - width * 2,
                getResources().getDimensionPixelSize(R.dimen.smart_watch_2_scroll_content_margin_bottom)
        );
        // Runs only after the views are built from the match, so the screen shows the alert as it
        // was loaded.
        updateShownInfo(match);
    }

    private void updateShownInfo(final Match match) {
        // Sets the shown flag on the same Match object the click listeners hold, and saves it off
        // the UI thread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                match.setAlreadyShown(true);
                new AlertsSQLHelper(AlertDetailsActivity.this).saveMatch(match);
                return null;
            }
        }.execute();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Setting the font requires the delete button to be a TextView, otherwise the cast fails.
        // This runs after onCreate has set the layout.
        ControlUtils.setFont((TextView) findViewById(R.id.deleteBtn), "fonts/Exo/Exo-SemiBold.ttf");
    }
}

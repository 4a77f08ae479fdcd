/*
 * Shows one photo full screen in a zoomable view for the id passed as the ID extra. The ORIGINAL
 * extra chooses between the Photo and CapturedFrame endpoints and sets the screen title. Ids with
 * the MATCH or SubjectPhotoId prefix show a bundled drawable with no network call. Other ids are
 * downloaded through ImageUtils.getImage, limited to the screen's shorter side. The progress
 * holder stays visible until an image is added or an error is handled.
 */
package com.zenlabex.neoface.watch;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Pair;
import android.view.Display;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlabex.neoface.watch.control.TouchImageView;
import com.zenlabex.neoface.watch.util.NotificationUtils;
import com.zenlabex.neoface.watch.util.image.ImageUtils;
import com.zenlabex.neoface.watch.util.network.DownloadImageTask;
import com.zenlabex.neoface.watch.util.network.HttpAsynkTask;

import java.util.ArrayList;
import java.util.List;

public class PhotoActivity extends ErrorActivity {

    @Override
    protected void doCreateConnectionProblemDialog() {
        NotificationUtils.createSubjectNotFoundDialog(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);
        String id = getIntent().getStringExtra("ID");
        final View progressBarHolder = findViewById(R.id.progressBarHolder);
        progressBarHolder.setVisibility(View.VISIBLE);
        // A missing ID makes creation fail with an exception, after the progress holder has
        // already been made visible.
        if (id == null) {
            throw new RuntimeException("Match id should not be null");
        }
        boolean original = getIntent().getBooleanExtra("ORIGINAL", false);
        // By default (false) the title becomes captured_frame; a true flag keeps the layout's own
        // title.
        if (!original) {
            TextView screenTitleTxt = (TextView) findViewById(R.id.screenTitleTxt);
            screenTitleTxt.setText(R.string.captured_frame);
        }
        findViewById(R.id.doneBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        Display display = getWindowManager().getDefaultDisplay();
        // The display size follows the current orientation. Taking the minimum below gives the
        // same limit either way: a 1080 by 1920 screen sends maxWidth=1080.
        final int width = display.getWidth();
        final int height = display.getHeight();
        final LinearLayout container = (LinearLayout) findViewById(R.id.container);
        // Clears the container so only the image added below is shown.
        container.removeAllViews();
        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        params.add(new Pair<String, String>("maxWidth", String.valueOf(Math.min(width, height))));
        params.add(new Pair<String, String>("original", String.valueOf(original)));
        String url;
        if (original) {
            url = "/NEC.Identity.NeoFace.Mobile.Service/Photo";
        }
        else {
            url = "/NEC.Identity.NeoFace.Mobile.Service/CapturedFrame";
        }

        // These two prefixes skip the download and show the bundled drawable right away.
        if (id.startsWith("MATCH")||id.startsWith("SubjectPhotoId")){
            TouchImageView image = new TouchImageView(this);
            image.setImageResource(R.drawable.eleanor);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            container.addView(image, layoutParams);
            progressBarHolder.setVisibility(View.GONE);
        }else{
            ImageUtils.getImage(this, url, id,
                new DownloadImageTask.ResultHandler() {

                    @Override
                    public void processResult(Bitmap bitmap) throws Exception {
                        TouchImageView image = new TouchImageView(PhotoActivity.this);
                        image.setImageBitmap(bitmap);
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                        container.addView(image, layoutParams);
                        progressBarHolder.setVisibility(View.GONE);
                    }
                },new HttpAsynkTask.ErrorHandler(PhotoActivity.this) {

                    @Override
                    public void processError(String errorMessage) {

                        progressBarHolder.setVisibility(View.GONE);
                        // The cant_upload_photo message opens the general error dialog. Any other
                        // error opens NotificationUtils' connection-problem dialog directly, not
                        // this class's override.
                        if (PhotoActivity.this.getString(R.string.cant_upload_photo).equals(errorMessage)) {
                            PhotoActivity.this.showErrorDialog();
                        }
                        else {
                            NotificationUtils.createConnectionProblemDialog(PhotoActivity.this);
                        }
                    }
                }, params);
        }
    }
}

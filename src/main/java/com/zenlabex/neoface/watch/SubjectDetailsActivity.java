/*
 * Shows one search match beside the photo that was searched. onCreate reads the photo Uri and the
 * match JSON from the launching Intent, builds a Match from the JSON, and passes it to init. init
 * sizes two square image views and an info column from the screen width. The searched photo is
 * decoded on the spot, while the matched subject's photo is downloaded asynchronously and its
 * progress indicator is hidden when the download succeeds or fails. initOld builds the same pair
 * of views through ResultViewHelper instead of the layout's fixed views, and both layout methods
 * decode the searched photo from the stream that provideInputSource opens.
 */
package com.zenlabex.neoface.watch;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlabex.neoface.watch.dto.Match;
import com.zenlabex.neoface.watch.search.resuls.ResultViewHelper;
import com.zenlabex.neoface.watch.search.resuls.ViewHolder;
import com.zenlabex.neoface.watch.util.image.ImageUtils;
import com.zenlabex.neoface.watch.util.network.DownloadImageTask;
import com.zenlabex.neoface.watch.util.network.HttpAsynkTask;

import java.io.FileNotFoundException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class SubjectDetailsActivity extends FontActivity {

    /**
     * Content Uri of the searched photo, taken from the ORIGIN_IMAGE extra; each layout method
     * opens a fresh stream on it through provideInputSource.
     */
    private Uri imageCaptureUri;
    /**
     * Parsed from the DATA string extra; if parsing throws, the exception is only printed and the
     * field stays null.
     */
    private JSONObject jsonObject;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_subject_details);

        imageCaptureUri = getIntent().getParcelableExtra("ORIGIN_IMAGE");
        try {
            jsonObject = new JSONObject(getIntent().getStringExtra("DATA"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Back starts MainActivity without calling finish(), so this screen is not closed by the
        // button.
        findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SubjectDetailsActivity.this, MainActivity.class);
                startActivity(intent);
            }
        });

        final Match match = new Match(jsonObject);

        init(match);
    }

    void init(final Match match) {
        // Two columns in portrait and three in any other orientation, and each image is one column
        // wide.
        int viewsInRow = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) ? 2 : 3;
        int margin = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin) * 2;
        int width = getWindow().getWindowManager().getDefaultDisplay().getWidth();
        // For example, a 1080 px wide portrait screen with 32 px of total margin gives (1080 - 32)
        // / 2 = 524 px per image.
        final int viewWidth = (width - margin) / viewsInRow;

        ViewGroup container = (ViewGroup) findViewById(R.id.detailsContainer);
        final ImageView imageView1 = (ImageView) container.findViewById(R.id.imageView1);
        final ImageView imageView2 = (ImageView) container.findViewById(R.id.imageView2);
        LinearLayout infoContainer = (LinearLayout) container.findViewById(R.id.infoContainer);
        // The container always spans two columns, so in landscape the width of the third column is
        // left unused.
        container.getLayoutParams().width = viewWidth * 2;
        imageView1.getLayoutParams().height = viewWidth;
        imageView1.getLayoutParams().width = viewWidth;
        imageView2.getLayoutParams().height = viewWidth;
        imageView2.getLayoutParams().width = viewWidth;

        final int smallPadding = getResources().getDimensionPixelSize(R.dimen.small_padding);
        // width / 2 - (width - 2 * viewWidth) / 2 comes out at about viewWidth, so the text starts
        // just past the first column; with width 1080 and viewWidth 524, 540 - 16 = 524, plus
        // smallPadding.
        int paddingStart = width / 2 - (width - viewWidth * 2) / 2 + smallPadding;
        infoContainer.setPadding(paddingStart, smallPadding, smallPadding, smallPadding);

        InputStream imageStream = provideInputSource(imageCaptureUri);
        // Both the stream and the file path resolved from the Uri go to decodeAndRotateBitmap,
        // with viewWidth as the target width and height.
        imageView2.setImageBitmap(ImageUtils.decodeAndRotateBitmap(ImageUtils.getRealPathFromURI(this, imageCaptureUri), imageStream, viewWidth, viewWidth));
        // The searched photo is decoded synchronously above, so its spinner can be hidden straight
        // away.
        findViewById(R.id.progressBarHolder2).setVisibility(View.GONE);

        // The subject photo is fetched by its id, and the handlers below run later, once the
        // download completes.
        ImageUtils.getImage(this, "/NEC.Identity.NeoFace.Mobile.Service/Photo", match.getSubjectPhotoId(),
                new DownloadImageTask.ResultHandler() {
                    @Override
                    public void processResult(Bitmap bmp) throws Exception {
                        imageView1.setImageBitmap(bmp);
                        findViewById(R.id.progressBarHolder1).setVisibility(View.GONE);
                    }
                }, new HttpAsynkTask.ErrorHandler(this) {
                    @Override
                    public void processError(String message) {
                        findViewById(R.id.progressBarHolder1).setVisibility(View.GONE);
                        // The spinner is hidden first, then the base handler takes over its own
                        // error reporting.
                        super.processError(message);
                    }
                });

        ((TextView) findViewById(R.id.nameTxt)).setText(match.getSubjectInfo().getFirstName() + " " + match.getSubjectInfo().getLastName());
        ((TextView) findViewById(R.id.watchlistTxt)).setText(match.getSubjectInfo().getWatchList().getName());
        ((TextView) findViewById(R.id.scoreTxt)).setText(match.getScore());

    }

    /**
     * Same two-view layout built from ResultViewHelper views, with a gap of half the default
     * padding on each side of the pair; that gap is subtracted from the width before dividing into
     * columns.
     */
    void initOld(final Match match) {
        int viewsInRow = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) ? 2 : 3;
        int space = getResources().getDimensionPixelSize(R.dimen.default_padding) / 2;
        int margin = space * 2 + getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin) * 2;
        int width = getWindow().getWindowManager().getDefaultDisplay().getWidth();
        int viewWidth = (width - margin) / viewsInRow;

        ViewGroup container = (ViewGroup) findViewById(R.id.detailsContainer);

        View resultView = ResultViewHelper.createView(container, viewWidth); // found details
        View photoResultView = ResultViewHelper.createView(container, viewWidth); // searched photo details

        ResultViewHelper.initView((ViewHolder) resultView.getTag(), match, ResultViewHelper.InitType.SEARCH_DETAILS);
        ((ViewHolder) resultView.getTag()).getMatchScoreContainer().setVisibility(View.GONE);

        InputStream imageStream = provideInputSource(imageCaptureUri);
        ResultViewHelper.initView((ViewHolder) photoResultView.getTag(), ImageUtils.decodeAndRotateBitmap(ImageUtils.getRealPathFromURI(this, imageCaptureUri), imageStream, viewWidth, viewWidth), match, ResultViewHelper.InitType.SEARCH_PHOTO);
        ((ViewHolder) photoResultView.getTag()).getProgressHolder().setVisibility(View.GONE);

        LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) resultView.getLayoutParams();
        // The first view gets the gap on its right and the second on its left, so the total gap is
        // 2 * space, which matches the width subtracted above.
        params1.setMargins(0, 0, space, 0);
        LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) photoResultView.getLayoutParams();
        params2.setMargins(space, 0, 0, 0);

        container.addView(resultView);
        container.addView(photoResultView);
    }

    /**
     * Returns null when the Uri cannot be opened, because FileNotFoundException is only printed.
     */
    private InputStream provideInputSource(Uri imageUri) {
        InputStream imageStream = null;
        try {
            imageStream = getContentResolver().openInputStream(imageUri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return imageStream;
    }
}

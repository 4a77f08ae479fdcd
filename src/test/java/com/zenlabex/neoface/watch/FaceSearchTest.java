package com.zenlabex.neoface.watch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlabex.neoface.watch.search.resuls.SearchResultsActivity;
import com.zenlabex.neoface.watch.util.preference.PreferenceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import server.FaceServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FaceSearchTest {

    private FaceServer server;

    @Before
    public void setUp() {
        AppHost.reset();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void searchFromCameraShowsEnrolledSubjectFirst() throws Exception {
        FaceSearchActivity search = signInAndOpenSearch("--max-matches", "5");
        server.enrol("Ann", "Lee", "VIP", photo(0));
        server.enrol("Bob", "Ray", "Staff", photo(1));
        assertEquals(Arrays.asList("Camera", "Gallery"), Arrays.asList(shadowOf(AppHost.latestAlert()).getItems()));

        takePhoto(search, photo(0));
        assertNotNull(shown(search, R.id.imageView));
        // No crop app on this device: the dialog says so and closing it ends the crop step.
        AlertDialog noCrop = AppHost.latestAlert();
        assertEquals(search.getString(R.string.cant_crop_image), shadowOf(noCrop).getMessage().toString());
        noCrop.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.pumpUntil("the crop step to end", () -> !noCrop.isShowing() && !search.isCropStarted);

        search.findViewById(R.id.searchBtn).performClick();
        Activity results = AppHost.followNext(search);
        assertEquals(SearchResultsActivity.class, results.getClass());
        List<String> texts = AppHost.texts(results);
        assertTrue(texts.toString(), texts.contains("2 matches found"));
        assertTrue(texts.toString(), texts.indexOf("Ann Lee") >= 0 && texts.indexOf("Ann Lee") < texts.indexOf("Bob Ray"));
    }

    @Test
    public void searchFromGalleryThroughCropAppShowsSingleResult() throws Exception {
        FaceSearchActivity search = signInAndOpenSearch();
        server.enrol("Ann", "Lee", "VIP", photo(0));
        server.enrol("Bob", "Ray", "Staff", photo(1));
        addCropApp("Cropper");

        pickPhoto(search, photo(0));
        assertNotNull(shown(search, R.id.imageView));
        // The one crop app is started directly; it writes the cropped picture where it is told.
        Intent crop = shadowOf(search).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        Uri output = crop.getParcelableExtra("output");
        try (InputStream in = search.getContentResolver().openInputStream(crop.getData())) {
            write(new File(output.getPath()), in.readAllBytes());
        }
        shadowOf(search).receiveResult(crop, Activity.RESULT_OK, null);
        assertFalse(search.isCropStarted);

        search.findViewById(R.id.searchBtn).performClick();
        Activity results = AppHost.followNext(search);
        assertEquals(output, results.getIntent().getParcelableExtra("ORIGIN_IMAGE"));
        assertTrue(results.findViewById(R.id.scrollView).isShown());
        assertFalse(results.findViewById(R.id.gridView).isShown());
        List<String> texts = AppHost.texts(results);
        assertTrue(texts.toString(), texts.contains("1 match found") && texts.contains("Ann Lee") && !texts.contains("Bob Ray"));
    }

    @Test
    public void cropChooserListsAppsAndCancellingSourceClosesScreen() throws Exception {
        addCropApp("Cropper");
        addCropApp("Trimmer");
        FaceSearchActivity search = AppHost.start(FaceSearchActivity.class);
        pickPhoto(search, photo(2));
        AlertDialog chooser = AppHost.latestAlert();
        assertEquals(search.getString(R.string.crop_image), shadowOf(chooser).getTitle().toString());
        AppHost.pumpUntil("the crop apps", () -> AppHost.texts(search).containsAll(Arrays.asList("Cropper", "Trimmer")));
        List<String> apps = AppHost.texts(search);
        int trimmer = apps.indexOf("Trimmer") > apps.indexOf("Cropper") ? 1 : 0;
        shadowOf(chooser).clickOnItem(trimmer);
        Intent crop = shadowOf(search).getNextStartedActivity();
        assertEquals("Trimmer", crop.getComponent().getClassName());
        // Backing out of the crop app ends the crop step and keeps the picked photo.
        shadowOf(search).receiveResult(crop, Activity.RESULT_CANCELED, null);
        assertFalse(search.isCropStarted);
        assertNotNull(shown(search, R.id.imageView));

        search.findViewById(R.id.retakeBtn).performClick();
        AppHost.latestAlert().cancel();
        AppHost.pumpUntil("the screen to close", search::isFinishing);
    }

    @Test
    public void searchOptionsApplyStoresAndRerunsBackStoresNothing() throws Exception {
        FaceSearchActivity search = signInAndOpenSearch();
        server.enrol("Ann", "Lee", "VIP", photo(0));
        server.enrol("Bob", "Ray", "Staff", photo(1));
        server.enrol("Cid", "Fox", "VIP", photo(2));
        pickPhoto(search, photo(0));
        AppHost.latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        search.findViewById(R.id.searchOptionsBtn).performClick();
        Activity filter = openFilter(search);
        assertEquals(Arrays.asList("Search options", "Done", "Number of candidates", "1", "Watchlist", "All", "VIP", "Staff"),
                AppHost.texts(filter));
        filter.findViewById(R.id.candidateCount).performClick();
        shadowOf(AppHost.latestAlert()).clickOnItem(1);
        filter.findViewById(R.id.applyBtn).performClick();
        assertTrue(filter.isFinishing());
        assertEquals("5", prefs().getString("aliceMobileClient.SearchSubjectMaxMatchesCount", null));

        search.findViewById(R.id.searchBtn).performClick();
        Activity results = AppHost.followNext(search);
        List<String> texts = AppHost.texts(results);
        assertTrue(texts.toString(), texts.contains("3 matches found") && texts.indexOf("Ann Lee") < texts.indexOf("Cid Fox"));

        // Options from the results: leaving Staff out and applying searches again.
        results.findViewById(R.id.searchOptionsBtn).performClick();
        filter = openFilter(results);
        clickText(filter, "Staff");
        filter.findViewById(R.id.applyBtn).performClick();
        shadowOf(results).receiveResult(filter.getIntent(), shadowOf(filter).getResultCode(), null);
        AppHost.pumpUntil("the search again", () -> AppHost.texts(results).contains("2 matches found"));
        assertFalse(AppHost.texts(results).contains("Bob Ray"));

        Set<String> ids = new HashSet<>(prefs().getStringSet("aliceWATCH_IDS_NEW", null));
        assertEquals(1, ids.size());
        results.findViewById(R.id.searchOptionsBtn).performClick();
        filter = openFilter(results);
        filter.findViewById(R.id.candidateCount).performClick();
        shadowOf(AppHost.latestAlert()).clickOnItem(2);
        clickText(filter, "VIP");
        filter.onBackPressed();
        assertTrue(filter.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(filter).getResultCode());
        assertEquals(ids, prefs().getStringSet("aliceWATCH_IDS_NEW", null));
        assertEquals("5", prefs().getString("aliceMobileClient.SearchSubjectMaxMatchesCount", null));
    }

    @Test
    public void resultTileOpensDetailsWithBothPhotos() throws Exception {
        FaceSearchActivity search = signInAndOpenSearch("--max-matches", "5");
        server.enrol("Ann", "Lee", "VIP", photo(0));
        server.enrol("Bob", "Ray", "Staff", photo(1));
        pickPhoto(search, photo(0));
        AppHost.latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        search.findViewById(R.id.searchBtn).performClick();
        Activity results = AppHost.followNext(search);
        GridView grid = (GridView) results.findViewById(R.id.gridView);
        AppHost.pumpUntil("the tiles", () -> grid.getChildCount() == 2);
        grid.getChildAt(0).findViewById(R.id.contentBtn).performClick();

        Activity details = AppHost.followNext(results);
        assertEquals(SubjectDetailsActivity.class, details.getClass());
        assertNotNull(shown(details, R.id.imageView2));
        AppHost.pumpUntil("the enrolled photo", () -> shown(details, R.id.imageView1) != null);
        List<String> texts = AppHost.texts(details);
        assertTrue(texts.toString(), texts.contains("Ann Lee") && texts.contains("VIP"));
        String score = ((TextView) details.findViewById(R.id.scoreTxt)).getText().toString();
        assertTrue(score, Double.parseDouble(score) > 0.95);
    }

    @Test
    public void photoScreenShowsFullPhotoOrProblemDialog() throws Exception {
        signIn();
        String photoId = server.enrol("Ann", "Lee", "VIP", photo(0));
        String matchId = server.sighting(photo(0), "Gate", "Hall", 1, 0.9).get(0);
        for (Object[] shown : new Object[][]{{photoId, true, "Enrolled photo"}, {matchId, false, "Captured frame"}}) {
            Activity photo = AppHost.start(PhotoActivity.class, new Intent(AppHost.app(), PhotoActivity.class)
                    .putExtra("ID", (String) shown[0]).putExtra("ORIGINAL", (Boolean) shown[1]));
            ViewGroup container = (ViewGroup) photo.findViewById(R.id.container);
            AppHost.pumpUntil("the photo", () -> container.getChildCount() == 1);
            assertEquals(64, ((BitmapDrawable) ((ImageView) container.getChildAt(0)).getDrawable()).getBitmap().getWidth());
            assertTrue(AppHost.texts(photo).contains(shown[2]));
            assertFalse(photo.findViewById(R.id.progressBarHolder).isShown());
        }
        Activity none = AppHost.start(PhotoActivity.class, new Intent(AppHost.app(), PhotoActivity.class)
                .putExtra("ID", "missing").putExtra("ORIGINAL", true));
        AppHost.pumpUntil("the problem dialog", () -> AppHost.latestAlert() != null && AppHost.latestAlert().isShowing());
        assertTrue(AppHost.texts(none).contains("Can't connect to the server"));
        assertEquals(0, ((ViewGroup) none.findViewById(R.id.container)).getChildCount());
    }

    static Activity openFilter(Activity from) {
        Activity filter = AppHost.followNext(from);
        ListView list = (ListView) filter.findViewById(R.id.listView);
        AppHost.pumpUntil("the watchlists", () -> list.getChildCount() == 4);
        return filter;
    }

    /** Clicks the row showing the text, as a finger does. */
    static void clickText(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Installs an app whose activity answers the crop intent. */
    static void addCropApp(String name) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = "app." + name.toLowerCase();
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.nonLocalizedLabel = name;
        ShadowPackageManager pm = shadowOf(AppHost.app().getPackageManager());
        pm.installPackage(info);
        ComponentName activity = new ComponentName(info.packageName, name);
        pm.addActivityIfNotPresent(activity).applicationInfo = info.applicationInfo;
        IntentFilter filter = new IntentFilter("com.android.camera.action.CROP");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        pm.addIntentFilterForActivity(activity, filter);
    }

    /** Signs in through the login screen and opens the face search from the main screen. */
    FaceSearchActivity signInAndOpenSearch(String... options) {
        Activity main = signIn(options);
        main.findViewById(R.id.faceSearchBtn).performClick();
        Activity permission = AppHost.followNext(main);
        AppHost.grantRequested(permission);
        return (FaceSearchActivity) AppHost.followNext(permission);
    }

    Activity signIn(String... options) {
        String[] all = new String[options.length + 6];
        System.arraycopy(new String[]{"--user", "alice:secret:MobileAppFaceSearch", "--watchlist", "VIP:3:default",
                "--watchlist", "Staff:1"}, 0, all, 0, 6);
        System.arraycopy(options, 0, all, 6, options.length);
        server = AppHost.server(all);
        AppHost.useServer("localhost:" + server.port());
        LoginActivity login = AppHost.start(LoginActivity.class);
        ((EditText) login.findViewById(R.id.loginTxt)).setText("alice");
        ((EditText) login.findViewById(R.id.passwordTxt)).setText("secret");
        login.findViewById(R.id.loginBtn).performClick();
        Activity main = AppHost.followNext(login);
        AppHost.pumpUntil("watchlists", () -> prefs().contains("aliceWATCH_IDS_ALL")
                && prefs().contains("Global.ServerVersion"));
        return main;
    }

    static SharedPreferences prefs() {
        return PreferenceUtil.getPreferences(AppHost.app(), true);
    }

    /** Chooses the camera and plays the device's camera app, which writes the JPEG it is given. */
    static void takePhoto(Activity screen, byte[] jpeg) throws IOException {
        shadowOf(AppHost.latestAlert()).clickOnItem(0);
        Intent mediaIntent = AppHost.nextStarted(screen);
        MediaActivity media = AppHost.start(MediaActivity.class, mediaIntent);
        Intent capture = shadowOf(media).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = media.getContentResolver().openOutputStream(output)) {
            out.write(jpeg);
        }
        shadowOf(media).receiveResult(capture, Activity.RESULT_OK, null);
        assertTrue(media.isFinishing());
        shadowOf(screen).receiveResult(mediaIntent, shadowOf(media).getResultCode(), shadowOf(media).getResultIntent());
    }

    /** Chooses the gallery and returns a picked JPEG file. */
    static void pickPhoto(Activity screen, byte[] jpeg) throws IOException {
        shadowOf(AppHost.latestAlert()).clickOnItem(1);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File file = new File(AppHost.app().getFilesDir(), "picked" + System.nanoTime() + ".jpg");
        write(file, jpeg);
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    static void write(File file, byte[] data) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    /** The bitmap an image view shows, or null. */
    static Bitmap shown(Activity activity, int id) {
        ImageView view = (ImageView) activity.findViewById(id);
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    /** A JPEG "face": 0 black and white halves, 1 plain grey, 2 black top on grey. */
    static byte[] photo(int kind) {
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(kind == 0 ? Color.WHITE : Color.GRAY);
        Paint black = new Paint();
        black.setColor(Color.BLACK);
        if (kind != 1) {
            canvas.drawRect(0, 0, kind == 0 ? 32 : 64, kind == 0 ? 64 : 32, black);
        }
        return jpeg(bitmap);
    }

    static byte[] jpeg(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }
}

/*
 * Robolectric tests for face search against one FaceServer per test. They cover picking a photo by
 * camera, gallery or web link, the crop step with none, one or two crop apps, the search and its
 * results, the search options screen and the preferences it stores, and the details and full-photo
 * screens. signIn starts the server with two watchlists and a search-only user and waits until the
 * watchlists are stored; signInAndOpenSearch then walks from the main screen through the
 * permission screen. The static helpers pick photos, click and read views on any screen and hold
 * no state; the server field holds the current server and tearDown stops it.
 */
package com.zenlabex.neoface.watch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlabex.neoface.watch.search.resuls.SearchResultsActivity;
import com.zenlabex.neoface.watch.util.network.HttpUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import server.FaceServer;

import static com.zenlabex.neoface.watch.AppHost.photo;
import static com.zenlabex.neoface.watch.AppHost.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FaceSearchTest {

    /**
     * Set by signIn; stays null in tests that never sign in, which tearDown allows for.
     */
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
        FaceSearchActivity search = signInAndOpenSearch("--max-matches", "5", "--image-size", "32");
        server.enrol("Ann", "Lee", "VIP", photo(0));
        server.enrol("Bob", "Ray", "Staff", photo(1));
        // The source dialog lists Camera first and Gallery second, which is why the helpers click
        // item 0 for the camera and item 1 for the gallery.
        assertEquals(Arrays.asList("Camera", "Gallery"), Arrays.asList(shadowOf(AppHost.latestAlert()).getItems()));

        // No crop app has been added in this test.
        JobSteps.takePhoto(search, photo(0));
        assertNotNull(shown(search, R.id.imageView));
        // No crop app on this device: the dialog says so and closing it ends the crop step.
        AlertDialog noCrop = AppHost.latestAlert();
        assertEquals(search.getString(R.string.cant_crop_image), shadowOf(noCrop).getMessage().toString());
        noCrop.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The wait needs both conditions: the dialog closed and the screen's crop flag cleared.
        AppHost.pumpUntil("the crop step to end", () -> !noCrop.isShowing() && !search.isCropStarted);

        search.findViewById(R.id.searchBtn).performClick();
        Activity results = AppHost.followNext(search);
        assertEquals(SearchResultsActivity.class, results.getClass());
        List<String> texts = AppHost.texts(results);
        // With up to 5 matches both enrolled subjects are found; the search photo is the one
        // enrolled for the first, so that subject is listed above the second.
        assertTrue(texts.toString(), texts.contains("2 matches found"));
        assertTrue(texts.toString(), texts.indexOf("Ann Lee") >= 0 && texts.indexOf("Ann Lee") < texts.indexOf("Bob Ray"));
    }

    @Test
    public void searchFromGalleryThroughCropAppShowsSingleResult() throws Exception {
        FaceSearchActivity search = signInAndOpenSearch();
        server.enrol("Ann", "Lee", "VIP", photo(0));
        server.enrol("Bob", "Ray", "Staff", photo(1));
        // One crop app, installed before picking.
        JobSteps.addCropApp("Cropper");

        pickPhoto(search, photo(0));
        assertNotNull(shown(search, R.id.imageView));
        // The one crop app is started directly; it writes the cropped picture where it is told.
        Intent crop = shadowOf(search).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        Uri output = crop.getParcelableExtra("output");
        // Copies the picture the crop app was given in its data to the output path, as a crop app
        // would.
        try (InputStream in = search.getContentResolver().openInputStream(crop.getData())) {
            Files.write(new File(output.getPath()).toPath(), in.readAllBytes());
        }
        // Result data is null; the crop flag must be cleared afterwards.
        shadowOf(search).receiveResult(crop, Activity.RESULT_OK, null);
        assertFalse(search.isCropStarted);

        search.findViewById(R.id.searchBtn).performClick();
        Activity results = AppHost.followNext(search);
        // The results screen gets the crop output under ORIGIN_IMAGE, not the picked file.
        assertEquals(output, results.getIntent().getParcelableExtra("ORIGIN_IMAGE"));
        // A single match is shown in the scroll view while the grid stays hidden.
        assertTrue(results.findViewById(R.id.scrollView).isShown());
        assertFalse(results.findViewById(R.id.gridView).isShown());
        List<String> texts = AppHost.texts(results);
        assertTrue(texts.toString(), texts.contains("1 match found") && texts.contains("Ann Lee") && !texts.contains("Bob Ray"));
    }

    /** A web link from the gallery is downloaded; the picture is shown and the crop app writes where it is told. */
    @Test
    public void galleryWebLinkIsDownloadedShownAndCropped() throws Exception {
        FaceSearchActivity search = signInAndOpenSearch();
        // enrol returns the photo id that the link is built from.
        String photoId = server.enrol("Ann", "Lee", "VIP", photo(0));
        JobSteps.addCropApp("Cropper");
        // A link to the enrolled photo on the test server, with the key that HttpUtil adds.
        pickUri(search, Uri.parse(HttpUtil.getUrlWithKey(search, "/NEC.Identity.NeoFace.Mobile.Service/Photo/" + photoId)));
        // The crop intent is taken first; the image view is checked after it.
        Intent crop = AppHost.nextStarted(search);
        assertNotNull(shown(search, R.id.imageView));
        Uri output = crop.getParcelableExtra("output");
        try (InputStream in = search.getContentResolver().openInputStream(crop.getData())) {
            Files.write(new File(output.getPath()).toPath(), in.readAllBytes());
        }
        shadowOf(search).receiveResult(crop, Activity.RESULT_OK, null);
        // After the crop the screen's current Uri is the crop output.
        assertEquals(output, search.currentUri);
    }

    @Test
    public void cropChooserListsAppsAndCancellingSourceClosesScreen() throws Exception {
        // Two crop apps, so the screen must let the user choose between them.
        JobSteps.addCropApp("Cropper");
        JobSteps.addCropApp("Trimmer");
        // Started without a sign-in, since picking and cropping need no server.
        FaceSearchActivity search = AppHost.start(FaceSearchActivity.class);
        pickPhoto(search, photo(2));
        AlertDialog chooser = AppHost.latestAlert();
        assertEquals(search.getString(R.string.crop_image), shadowOf(chooser).getTitle().toString());
        AppHost.pumpUntil("the crop apps", () -> AppHost.texts(search).containsAll(Arrays.asList("Cropper", "Trimmer")));
        List<String> apps = AppHost.texts(search);
        // The chooser's item order is not fixed, so the index follows the text order: Trimmer
        // after Cropper gives item 1, otherwise item 0.
        int trimmer = apps.indexOf("Trimmer") > apps.indexOf("Cropper") ? 1 : 0;
        shadowOf(chooser).clickOnItem(trimmer);
        Intent crop = shadowOf(search).getNextStartedActivity();
        // The class name is the name given to addCropApp.
        assertEquals("Trimmer", crop.getComponent().getClassName());
        // Backing out of the crop app ends the crop step and keeps the picked photo.
        shadowOf(search).receiveResult(crop, Activity.RESULT_CANCELED, null);
        assertFalse(search.isCropStarted);
        assertNotNull(shown(search, R.id.imageView));

        // Retake shows the source dialog again; cancelling it without a choice closes the screen.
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
        // OK on the dialog that says no crop app is installed.
        AppHost.latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        search.findViewById(R.id.searchOptionsBtn).performClick();
        Activity filter = openFilter(search);
        // Defaults: one candidate and the watchlists All, VIP and Staff.
        assertEquals(Arrays.asList("Search options", "Done", "Number of candidates", "1", "Watchlist", "All", "VIP", "Staff"),
                AppHost.texts(filter));
        filter.findViewById(R.id.candidateCount).performClick();
        // The second entry of the count dialog; applying stores it as "5".
        shadowOf(AppHost.latestAlert()).clickOnItem(1);
        filter.findViewById(R.id.applyBtn).performClick();
        assertTrue(filter.isFinishing());
        assertEquals("5", prefs().getString("aliceMobileClient.SearchSubjectMaxMatchesCount", null));

        search.findViewById(R.id.searchBtn).performClick();
        Activity results = AppHost.followNext(search);
        List<String> texts = AppHost.texts(results);
        // All three enrolled subjects are found; the one enrolled with the search photo comes
        // before the third subject.
        assertTrue(texts.toString(), texts.contains("3 matches found") && texts.indexOf("Ann Lee") < texts.indexOf("Cid Fox"));

        // Options from the results: leaving Staff out and applying searches again.
        results.findViewById(R.id.searchOptionsBtn).performClick();
        filter = openFilter(results);
        clickText(filter, "Staff");
        filter.findViewById(R.id.applyBtn).performClick();
        // The result of the options screen is handed to the results screen by the test, with the
        // result code the options screen set.
        shadowOf(results).receiveResult(filter.getIntent(), shadowOf(filter).getResultCode(), null);
        // Results search again; the Staff subject drops out.
        AppHost.pumpUntil("the search again", () -> AppHost.texts(results).contains("2 matches found"));
        assertFalse(AppHost.texts(results).contains("Bob Ray"));

        // A copy of the stored watchlist ids, compared after Back; after leaving Staff out it
        // holds one id.
        Set<String> ids = new HashSet<>(prefs().getStringSet("aliceWATCH_IDS_NEW", null));
        assertEquals(1, ids.size());
        results.findViewById(R.id.searchOptionsBtn).performClick();
        filter = openFilter(results);
        filter.findViewById(R.id.candidateCount).performClick();
        shadowOf(AppHost.latestAlert()).clickOnItem(2);
        clickText(filter, "VIP");
        // Back after changing the count and VIP: the result is cancelled and both stored values
        // stay as they were.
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
        // One tile for each of the two enrolled subjects.
        AppHost.pumpUntil("the tiles", () -> grid.getChildCount() == 2);
        grid.getChildAt(0).findViewById(R.id.contentBtn).performClick();

        Activity details = AppHost.followNext(results);
        assertEquals(SubjectDetailsActivity.class, details.getClass());
        // The search photo is shown at once, while the enrolled photo in imageView1 is waited for.
        assertNotNull(shown(details, R.id.imageView2));
        AppHost.pumpUntil("the enrolled photo", () -> shown(details, R.id.imageView1) != null);
        List<String> texts = AppHost.texts(details);
        assertTrue(texts.toString(), texts.contains("Ann Lee") && texts.contains("VIP"));
        String score = ((TextView) details.findViewById(R.id.scoreTxt)).getText().toString();
        // Searching with the enrolled photo itself gives a score above 0.95.
        assertTrue(score, Double.parseDouble(score) > 0.95);
    }

    @Test
    public void photoScreenShowsFullPhotoOrProblemDialog() throws Exception {
        signIn();
        String photoId = server.enrol("Ann", "Lee", "VIP", photo(0));
        String matchId = server.sighting(photo(0), "Gate", "Hall", 1, 0.9).get(0);
        // Each row holds the id, the ORIGINAL extra and the label expected on screen: the enrolled
        // photo with true, the sighting match with false.
        for (Object[] shown : new Object[][]{{photoId, true, "Enrolled photo"}, {matchId, false, "Captured frame"}}) {
            Activity photo = AppHost.start(PhotoActivity.class, new Intent(AppHost.app(), PhotoActivity.class)
                    .putExtra("ID", (String) shown[0]).putExtra("ORIGINAL", (Boolean) shown[1]));
            ViewGroup container = (ViewGroup) photo.findViewById(R.id.container);
            // The photo is waited for until the container holds one child.
            AppHost.pumpUntil("the photo", () -> container.getChildCount() == 1);
            assertEquals(64, ((BitmapDrawable) ((ImageView) container.getChildAt(0)).getDrawable()).getBitmap().getWidth());
            assertTrue(AppHost.texts(photo).contains(shown[2]));
            // The progress holder must be hidden once the photo is shown.
            assertFalse(photo.findViewById(R.id.progressBarHolder).isShown());
        }
        Activity none = AppHost.start(PhotoActivity.class, new Intent(AppHost.app(), PhotoActivity.class)
                .putExtra("ID", "missing").putExtra("ORIGINAL", true));
        // An unknown id gives the problem dialog and leaves the container empty.
        AppHost.pumpUntil("the problem dialog", () -> AppHost.latestAlert() != null && AppHost.latestAlert().isShowing());
        assertTrue(AppHost.texts(none).contains("Can't connect to the server"));
        assertEquals(0, ((ViewGroup) none.findViewById(R.id.container)).getChildCount());
    }

    /** On the full photo a drag that ends where its last move did is no tap; a tap is. */
    @Test
    public void photoDragIsNoTap() {
        // No sign-in; only the touch handling of the container's first child is used.
        Activity photo = AppHost.start(PhotoActivity.class, new Intent(AppHost.app(), PhotoActivity.class)
                .putExtra("ID", "MATCH1").putExtra("ORIGINAL", true));
        View image = ((ViewGroup) photo.findViewById(R.id.container)).getChildAt(0);
        int[] taps = new int[1];
        // The click listener is swapped for a counter; the one-element array lets the lambda
        // change it.
        image.setOnClickListener(v -> taps[0]++);
        // Each row lists x positions: the first is DOWN, the last UP, any between MOVE, with y
        // fixed at 10 and the index as event time.
        for (int[] xs : new int[][]{{10, 60, 60}, {10, 10}}) {
            for (int i = 0; i < xs.length; i++) {
                int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
                image.dispatchTouchEvent(MotionEvent.obtain(0, i, action, xs[i], 10, 0));
            }
            // The count carries over rows: after the drag {10, 60, 60} it is 0, after the tap {10,
            // 10} it is 1.
            assertEquals(xs.length == 2 ? 1 : 0, taps[0]);
        }
    }

    static Activity openFilter(Activity from) {
        Activity filter = AppHost.followNext(from);
        ListView list = (ListView) filter.findViewById(R.id.listView);
        // Waits for four list rows so callers can click them at once.
        AppHost.pumpUntil("the watchlists", () -> list.getChildCount() == 4);
        return filter;
    }

    /** Clicks the row showing the text, as a finger does. */
    static void clickText(Activity activity, String text) {
        // Finds the first TextView with exactly that text, then climbs its parents to the first
        // view with a click listener, since the listener of a row may sit on a container.
        View view = find(activity.getWindow().getDecorView(), text);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    static View find(View view, String text) {
        // Depth-first in child order; returns the first match, or null if none is found.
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

    /** Signs in through the login screen and opens the face search from the main screen. */
    FaceSearchActivity signInAndOpenSearch(String... options) {
        Activity main = signIn(options);
        main.findViewById(R.id.faceSearchBtn).performClick();
        Activity permission = AppHost.followNext(main);
        AppHost.grantRequested(permission);
        return (FaceSearchActivity) AppHost.followNext(permission);
    }

    Activity signIn(String... options) {
        // Six fixed arguments come first, then the options; with "--max-matches", "5" the array
        // holds 8.
        String[] all = new String[options.length + 6];
        System.arraycopy(new String[]{"--user", "alice:secret:MobileAppFaceSearch", "--watchlist", "VIP:3:default",
                "--watchlist", "Staff:1"}, 0, all, 0, 6);
        System.arraycopy(options, 0, all, 6, options.length);
        server = AppHost.server(all);
        Activity main = AppHost.signIn(server, "alice", "secret");
        // Waits until the preferences hold that key, so search options and results have the
        // watchlists.
        AppHost.pumpUntil("watchlists", () -> prefs().contains("aliceWATCH_IDS_ALL"));
        return main;
    }

    /** Chooses the gallery and returns a picked JPEG file. */
    static void pickPhoto(Activity screen, byte[] jpeg) throws IOException {
        // nanoTime keeps file names apart when a test picks more than once.
        File file = new File(AppHost.app().getFilesDir(), "picked" + System.nanoTime() + ".jpg");
        Files.write(file.toPath(), jpeg);
        pickUri(screen, Uri.fromFile(file));
    }

    /** Chooses the gallery and returns the picked address. */
    static void pickUri(Activity screen, Uri picked) {
        shadowOf(AppHost.latestAlert()).clickOnItem(1);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        // The gallery request is a chooser wrapping ACTION_PICK in EXTRA_INTENT; the result is
        // delivered for the chooser intent.
        assertEquals(Intent.ACTION_PICK, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
    }

    /** The bitmap an image view shows, or null. */
    static Bitmap shown(Activity activity, int id) {
        ImageView view = (ImageView) activity.findViewById(id);
        // Null when the view has no drawable or one that is not a BitmapDrawable.
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }
}

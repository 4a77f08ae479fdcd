/*
 * Covers the helpers behind search results. For images, it checks the sample size and EXIF
 * rotation in ImageUtils and BitmapLruCache's reload from disk. It also checks defaults for
 * missing JSON parts, FileUtil's uri-to-path rules, the watchlist filter in SearchResultsAdapter
 * and its tile width. result() builds the smallest match JSON these read: id, score and a subject
 * whose watchlist id and name are equal.
 */
package com.zenlabex.neoface.watch;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.media.ExifInterface;
import android.support.v4.content.FileProvider;
import android.widget.GridView;

import com.zenlabex.neoface.watch.dto.Match;
import com.zenlabex.neoface.watch.dto.SubjectInfo;
import com.zenlabex.neoface.watch.dto.WatchList;
import com.zenlabex.neoface.watch.search.resuls.ResultViewHelper;
import com.zenlabex.neoface.watch.search.resuls.SearchResultsActivity;
import com.zenlabex.neoface.watch.search.resuls.SearchResultsAdapter;
import com.zenlabex.neoface.watch.util.FileUtil;
import com.zenlabex.neoface.watch.util.image.BitmapLruCache;
import com.zenlabex.neoface.watch.util.image.ImageUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SearchRulesTest {

    @Before
    public void setUp() {
        AppHost.reset();
    }

    @Test
    public void sampleSizeKeepsTheLargerRatioAndExifOrientationTurnsThePicture() throws Exception {
        // Traced: 4000/1000 is 4 and 3000/1000 is 3, and the result follows the larger; 1500 by
        // 1000 still gives 2; a picture smaller than requested stays at 1.
        assertEquals(4, sampleSize(4000, 3000, 1000, 1000));
        assertEquals(2, sampleSize(1500, 1000, 1000, 1000));
        assertEquals(1, sampleSize(800, 600, 1000, 1000));

        // Noise, so the JPEG passes the 5000 bytes ExifInterface reads first.
        File file = new File(AppHost.app().getCacheDir(), "wide.jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            noise(128, 64).compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        String path = file.getPath();
        // The 128 by 64 picture decoded for 32 by 32 comes back 32 wide.
        assertEquals(32, ImageUtils.decodeBitmapFromFile(path, 32, 32).getWidth());
        // Decoding from the uri closes the streams it opens.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++) {
            assertEquals(32, ImageUtils.decodeBitmapFromFile(AppHost.app(), Uri.fromFile(file), 32, 32).getWidth());
        }
        assertTrue(new File("/proc/self/fd").list().length < open + 10);
        // A null stream gives a null bitmap instead of an exception.
        assertNull(ImageUtils.decodeAndRotateBitmap(path, null, 100, 100));
        // 6 turns a quarter, 2 (mirrored) has no turn of its own and stays as it is.
        for (String[] exif : new String[][]{{"6", "64"}, {"3", "128"}, {"2", "128"}}) {
            // Each round rewrites the orientation tag in the same file; 3 is a half turn, so the
            // width stays 128, while 6 swaps it to the height of 64.
            ExifInterface tags = new ExifInterface(path);
            tags.setAttribute(ExifInterface.TAG_ORIENTATION, exif[0]);
            tags.saveAttributes();
            // The 200 by 200 request exceeds the picture, so no downsampling hides the effect of
            // the turn.
            Bitmap shown = ImageUtils.decodeAndRotateBitmap(path, new FileInputStream(file), 200, 200);
            assertEquals(exif[0], Integer.parseInt(exif[1]), shown.getWidth());
        }
    }

    private static Bitmap noise(int width, int height) {
        int[] noise = new int[width * height];
        // A fixed seed gives the same pixels on every run; OR with 0xff000000 makes each pixel
        // fully opaque.
        java.util.Random random = new java.util.Random(1);
        for (int i = 0; i < noise.length; i++) {
            noise[i] = random.nextInt() | 0xff000000;
        }
        return Bitmap.createBitmap(noise, width, height, Bitmap.Config.ARGB_8888);
    }

    /** Sizes in KB: a 39 KB bitmap back from disk leaves room for the other one in memory. */
    @Test
    public void bitmapBackFromDiskKeepsTheOthersInMemory() {
        // A 100 by 100 ARGB_8888 bitmap is 40000 bytes; after remove, "a" must come back at its
        // full width of 100 and "b" must still be found.
        BitmapLruCache cache = new BitmapLruCache(AppHost.app(), 100, 99);
        cache.putBitmap("a", noise(100, 100));
        cache.putBitmap("b", noise(100, 100));
        cache.remove("a");
        assertEquals(100, cache.getBitmap("a").getWidth());
        assertTrue(cache.contains("b", true));
    }

    /** Results without MatchResults, an alert camera with neither level nor location, a subject's watchlist read back. */
    @Test
    public void missingPartsCountAsNoneAndASetWatchlistIsReadBack() throws Exception {
        // The RESULT body has Success but no MatchResults, and the screen must still show "0
        // matches found".
        Activity results = AppHost.start(SearchResultsActivity.class,
                new Intent(AppHost.app(), SearchResultsActivity.class).putExtra("RESULT", "{\"Success\":true}"));
        assertTrue(AppHost.texts(results).toString(), AppHost.texts(results).contains("0 matches found"));
        // The camera has only CameraName, so the alert's security level falls back to 0.
        Match alert = new Match(result("a", "VIP").put("Camera", new JSONObject().put("CameraName", "Gate")));
        assertEquals(0, ResultViewHelper.getSecurityLevel(alert, ResultViewHelper.InitType.ALERT_MATCH));
        SubjectInfo subject = new SubjectInfo();
        subject.setWatchList(new WatchList(new JSONObject().put("Name", "VIP")));
        // toString must write the watchlist so the string constructor reads its name back.
        assertEquals("VIP", new SubjectInfo(subject.toString()).getWatchList().getName());
    }

    private static int sampleSize(int width, int height, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = width;
        options.outHeight = height;
        return ImageUtils.calculateInSampleSize(options, reqWidth, reqHeight);
    }

    @Test
    public void fileUtilFindsPathsOfFileAndOwnProviderUrisAndUnwrapsGooglePhotos() {
        // getPath maps the app's own provider uri back to the file under imageFolder(); a file uri
        // just gives its path.
        File photo = new File(FileUtil.getPath(AppHost.app(), FileProvider.getUriForFile(AppHost.app(),
                "com.zenlabex.neoface.watch.provider", new File(imageFolder(), "tmp1.jpg"))));
        assertEquals(new File(imageFolder(), "tmp1.jpg"), photo);
        assertEquals("/sdcard/x.jpg", FileUtil.getPath(AppHost.app(), Uri.parse("file:///sdcard/x.jpg")));

        // The Google Photos uri carries the encoded original url as one path segment, and
        // getUriFromGoogleProvider decodes it back.
        Uri google = Uri.parse("content://com.google.android.apps.photos.contentprovider/0/1/"
                + Uri.encode("https://photos.example/a.jpg") + "/ORIGINAL/NONE/1");
        assertTrue(FileUtil.isGooglePhotosUri(google));
        assertFalse(FileUtil.isGooglePhotosUri(Uri.parse("content://media/external/images/media/1")));
        assertEquals(Uri.parse("https://photos.example/a.jpg"), FileUtil.getUriFromGoogleProvider(google));
    }

    private static File imageFolder() {
        // The test expects app images under external storage when it is mounted, the cache folder
        // otherwise, in a folder named by neo_face.
        File root = android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())
                ? android.os.Environment.getExternalStorageDirectory() : AppHost.app().getCacheDir();
        return new File(root, AppHost.app().getString(R.string.neo_face));
    }

    @Test
    public void resultsShowOnlyTheChosenWatchlistsOrAllWhenNoneChosen() throws Exception {
        List<JSONObject> found = Arrays.asList(result("a", "VIP"), result("b", "Staff"), result("c", "VIP"));
        // The chosen watchlists are stored per user under USER plus "WATCH_IDS_NEW"; "Other"
        // matches nothing, so only the two VIP results, a and c, remain in their order.
        AppHost.prefs().edit().putString("USER", "alice")
                .putStringSet("aliceWATCH_IDS_NEW", new HashSet<>(Arrays.asList("VIP", "Other"))).commit();
        SearchResultsAdapter adapter = new SearchResultsAdapter(AppHost.app(), new ArrayList<>(found), null);
        // reset rereads the chosen set, so a preference change takes effect only after it.
        adapter.reset();
        assertEquals(Arrays.asList(found.get(0), found.get(2)), Arrays.asList(adapter.getItem(0), adapter.getItem(1)));
        assertEquals(2, adapter.getCount());

        // An empty chosen set means no filter, so all 3 results return.
        AppHost.prefs().edit().putStringSet("aliceWATCH_IDS_NEW", new HashSet<String>()).commit();
        adapter.reset();
        assertEquals(3, adapter.getCount());
    }

    @Test
    public void tilesFillTheRowWithoutGoingBelowTheColumnWidth() throws Exception {
        // Column 150dp, padding 16dp, at mdpi: a row of two only while each keeps 150.
        for (int[] screen : new int[][]{{320, 152}, {310, 310}, {480, 232}, {100, 100}}) {
            // Traced: (320 − 16) / 2 = 152 and (480 − 16) / 2 = 232; at 310, (310 − 16) / 2 = 147
            // falls below 150, so the tile takes the full 310; at 100 it takes the full 100.
            RuntimeEnvironment.setQualifiers("w" + screen[0] + "dp-h600dp-mdpi");
            List<JSONObject> one = new ArrayList<>(Arrays.asList(result("MATCH1", "VIP")));
            SearchResultsAdapter adapter = new SearchResultsAdapter(AppHost.app(), one, null);
            // A GridView parent is passed so getView sets layout params whose width can be read.
            assertEquals("screen " + screen[0], screen[1],
                    adapter.getView(0, null, new GridView(AppHost.app())).getLayoutParams().width);
        }
    }

    private static JSONObject result(String id, String watchlist) throws Exception {
        return new JSONObject().put("MatchId", id).put("Score", "0.9").put("SubjectInfo", new JSONObject()
                .put("FirstName", id).put("Watchlist", new JSONObject().put("WatchlistId", watchlist).put("Name", watchlist)));
    }
}

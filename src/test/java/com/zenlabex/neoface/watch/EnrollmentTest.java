/*
 * Robolectric tests that drive the enrolment screen end to end against a FaceServer started for
 * each sign-in. A test signs in with server options, opens enrolment from the main screen through
 * its permission screen, and supplies a photo from the camera or from the gallery through a crop
 * app. It then waits for the photo check to enable Next, fills the second page, submits, and
 * checks toasts, dialogs and the subjects the server holds. Every signIn call adds a server to the
 * servers list, server() means the newest one, and tearDown stops them all, so a test may sign in
 * more than once.
 */
package com.zenlabex.neoface.watch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import server.FaceServer;

import static com.zenlabex.neoface.watch.AppHost.photo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EnrollmentTest {

    /**
     * Servers started by this test, in start order; the last entry is the one server() returns and
     * the current sign-in talks to.
     */
    private final List<FaceServer> servers = new ArrayList<FaceServer>();

    @Before
    public void setUp() {
        AppHost.reset();
    }

    @After
    public void tearDown() {
        // Each server that signIn started is stopped, including the first one of a test that signs
        // in twice.
        for (FaceServer server : servers) {
            server.stop();
        }
    }

    @Test
    public void enrolledSubjectIsFoundByAFaceSearchWithTheSamePhoto() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The 32 given with --image-size is the size the last assertion expects of the enrolled
        // photo on the results tile, 32x32.
        Activity main = signIn("--watchlist", "Staff:1", "--watchlist", "VIP:3:default", "--image-size", "32");
        byte[] photo = photo(0);
        EnrollmentActivity enrollment = openEnrollment(main).get();
        takePhoto(enrollment, photo);
        assertNotNull(((ImageView) enrollment.findViewById(R.id.imageView)).getDrawable());
        // Next stays disabled until the photo check ends, so the test waits for it instead of
        // clicking at once.
        AppHost.pumpUntil("the photo check", () -> enrollment.findViewById(R.id.nextBtn).isEnabled());
        enrollment.findViewById(R.id.nextBtn).performClick();
        // Page two lists every watchlist in the order of the options; only the one given with the
        // default suffix starts checked.
        assertEquals(Arrays.asList("Staff", "VIP"), radioTexts(enrollment, false));
        assertEquals(Collections.singletonList("VIP"), radioTexts(enrollment, true));
        // Names with a diaeresis, a hyphen, typographic and plain apostrophes and an acute accent
        // pass the name check and reach the server unchanged, as the subject string below shows.
        type(enrollment, "Zoë-Anne", "D’Arcy O'Néill");
        enrollment.findViewById(R.id.submitBtn).performClick();
        // The screen finishes only after the upload, so waiting on isFinishing puts the toast and
        // subject checks after it.
        AppHost.pumpUntil("the enrolment", enrollment::isFinishing);
        assertEquals(enrollment.getString(R.string.subject_enrolled), JobSteps.toast());
        // A subject reads as first and last name, watchlist, then enabled or disabled.
        assertEquals(Collections.singletonList("Zoë-Anne D’Arcy O'Néill, VIP, enabled"), server().subjects());

        // The search uses the very bytes that were enrolled, so exactly that subject is expected
        // as the one match.
        main.findViewById(R.id.faceSearchBtn).performClick();
        Activity permission = AppHost.followNext(main);
        AppHost.grantRequested(permission);
        Activity search = AppHost.followNext(permission);
        takePhoto(search, photo);
        search.findViewById(R.id.searchBtn).performClick();
        Activity resultsScreen = AppHost.followNext(search);
        List<String> results = AppHost.texts(resultsScreen);
        assertTrue(results.toString(), results.containsAll(Arrays.asList("1 match found", "Zoë-Anne D’Arcy O'Néill", "VIP")));
        // The single result shows the enrolled photo as the server received it: in the server's size.
        ImageView tile = (ImageView) resultsScreen.findViewById(R.id.resultContainer).findViewById(R.id.imageView);
        // The tile may show no bitmap at first, so the test waits until its drawable is a
        // BitmapDrawable before reading the size.
        AppHost.pumpUntil("the enrolled photo", () -> tile.getDrawable() instanceof BitmapDrawable);
        Bitmap enrolled = ((BitmapDrawable) tile.getDrawable()).getBitmap();
        assertEquals("32x32", enrolled.getWidth() + "x" + enrolled.getHeight());
    }

    /** Blank checks run first name, last name, watchlist, photo; a photo is missing after recreation during the choice. */
    @Test
    public void submitNamesTheFirstBlankFieldInOrder() {
        Activity main = signIn("--watchlist", "Staff:1");
        // Recreating right after setup, before the watchlists arrive, checks that the new instance
        // still loads them; no photo is ever given, so the photo check is the last one reached.
        ActivityController<EnrollmentActivity> controller = openEnrollment(main).recreate();
        EnrollmentActivity enrollment = controller.get();
        // One radio for the single watchlist; without the default suffix none starts checked.
        AppHost.pumpUntil("the watchlists", () -> radioTexts(enrollment, false).size() == 1);
        assertEquals(Collections.emptyList(), radioTexts(enrollment, true));
        enrollment.findViewById(R.id.nextBtn).performClick();
        View submit = enrollment.findViewById(R.id.submitBtn);
        submit.performClick();
        assertEquals(enrollment.getString(R.string.firstname_empty), JobSteps.toast());
        // A last name of one space counts as blank; the first name now passes, so the last name is
        // the one named.
        type(enrollment, "Ann", " ");
        submit.performClick();
        assertEquals(enrollment.getString(R.string.lastname_empty), JobSteps.toast());
        type(enrollment, "Ann", "Lee");
        submit.performClick();
        assertEquals(enrollment.getString(R.string.watchlist_empty), JobSteps.toast());
        ((RadioGroup) enrollment.findViewById(R.id.watchlistRadioGroup)).getChildAt(0).performClick();
        // Staff, the only radio, is now checked, so only the missing photo is left.
        submit.performClick();
        assertEquals(enrollment.getString(R.string.image_empty), JobSteps.toast());
        assertFalse(enrollment.isFinishing());
        // None of the refused submits reached the server.
        assertEquals(Collections.emptyList(), server().subjects());
    }

    @Test
    public void namesOutsideThePatternGiveTheirDialogAndEnrolNothing() throws Exception {
        Activity main = signIn("--watchlist", "VIP:3:default");
        EnrollmentActivity enrollment = openEnrollment(main).get();
        takePhoto(enrollment, photo(1));
        AppHost.pumpUntil("the photo check", () -> enrollment.findViewById(R.id.nextBtn).isEnabled());
        enrollment.findViewById(R.id.nextBtn).performClick();
        // A leading space fails the name pattern and gives a dialog, not the blank-field toast.
        type(enrollment, " Ann", "Lee");
        enrollment.findViewById(R.id.submitBtn).performClick();
        assertTrue(AppHost.texts(enrollment).contains(enrollment.getString(R.string.invalid_firstname)));
        // OK closes the first dialog before the next try, so the text check below cannot be met by
        // the old dialog.
        AppHost.latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A straight double quote in the last name is refused, though the plain apostrophe in the
        // first test was accepted.
        type(enrollment, "Ann", "O\"Brien");
        enrollment.findViewById(R.id.submitBtn).performClick();
        assertTrue(AppHost.texts(enrollment).contains(enrollment.getString(R.string.invalid_lasttname)));
        assertFalse(enrollment.isFinishing());
    }

    /** A 2.5.0 server checks the photo and its refusal keeps Next disabled; an older one is not asked. */
    @Test
    public void photoIsCheckedByTheServerFromVersion250() throws Exception {
        Activity main = signIn("--watchlist", "VIP:3:default");
        EnrollmentActivity checked = openEnrollment(main).get();
        // A uniform grey frame from flatJpeg.
        takePhoto(checked, flatJpeg());
        // The server's refusal arrives as a toast; after it Next must still be disabled.
        AppHost.pumpUntil("the refusal", () -> "No face found in the photo".equals(JobSteps.toast()));
        assertFalse(checked.findViewById(R.id.nextBtn).isEnabled());

        // A second server with --server-version 2.4.0; signIn adds it to servers, so server() and
        // this main screen now point at it.
        main = signIn("--watchlist", "VIP:3:default", "--server-version", "2.4.0");
        EnrollmentActivity unchecked = openEnrollment(main).get();
        takePhoto(unchecked, flatJpeg());
        // The older server is not asked, so Next is enabled right after the photo, with no
        // waiting.
        assertTrue(unchecked.findViewById(R.id.nextBtn).isEnabled());
        unchecked.findViewById(R.id.nextBtn).performClick();
        assertTrue(unchecked.findViewById(R.id.submitBtn).isShown());
    }

    /**
     * Photo from the gallery through a crop app, recreated during the crop; page, names, switch and
     * chosen watchlist survive recreation, watchlists with an empty name too; recreated during the
     * upload, the old screen takes its dialog along.
     */
    @Test
    public void formSurvivesRecreationAndEnrolsWhatWasChosen() throws Exception {
        // The ":1" watchlist has an empty name and still gets a radio whose text is empty.
        Activity main = signIn("--watchlist", "Staff:1", "--watchlist", "VIP:3:default", "--watchlist", ":1", "--image-size", "32");
        ActivityController<EnrollmentActivity> controller = openEnrollment(main);
        // Gallery pick and crop, with one recreation while the crop app is open.
        pickFromGalleryAndCrop(controller, photo(2));
        AppHost.pumpUntil("the photo check", () -> controller.get().findViewById(R.id.nextBtn).isEnabled());
        controller.get().findViewById(R.id.nextBtn).performClick();
        // Staff is chosen and the enabled switch cleared before recreating, so the survival of
        // each value can be checked.
        type(controller.get(), "Lise", "Berg");
        ((RadioGroup) controller.get().findViewById(R.id.watchlistRadioGroup)).getChildAt(0).performClick();
        ((CheckBox) controller.get().findViewById(R.id.enabledCheckBox)).setChecked(false);

        // The instance made here is the one used by every later check, including the final wait.
        EnrollmentActivity enrollment = controller.recreate().get();
        assertTrue(enrollment.findViewById(R.id.submitBtn).isShown());
        assertEquals("Lise", ((EditText) enrollment.findViewById(R.id.firstNameTxt)).getText().toString());
        assertEquals("Berg", ((EditText) enrollment.findViewById(R.id.lastNameTxt)).getText().toString());
        // Order follows the watchlist options: Staff, VIP, then the empty name.
        assertEquals(Arrays.asList("Staff", "VIP", ""), radioTexts(enrollment, false));
        // The chosen Staff has replaced the default VIP as the checked radio.
        assertEquals(Collections.singletonList("Staff"), radioTexts(enrollment, true));
        assertFalse(((CheckBox) enrollment.findViewById(R.id.enabledCheckBox)).isChecked());
        // Turned while the server, held here, still has the upload.
        synchronized (server()) {
            // While this thread holds the server's monitor the upload cannot complete, so the
            // submit is still running when the screen is recreated, and the dialog of the replaced
            // screen must not be left showing.
            enrollment.findViewById(R.id.submitBtn).performClick();
            controller.recreate();
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
        // Leaving the block lets the server finish; the test then waits for the screen that
        // submitted to finish.
        AppHost.pumpUntil("the enrolment", enrollment::isFinishing);
        // Staff because it was chosen, disabled because the switch was cleared.
        assertEquals(Collections.singletonList("Lise Berg, Staff, disabled"), server().subjects());
    }

    /** Starts a server with these options, signs in as a user may enrol. */
    private Activity signIn(String... options) {
        // The user gets the face search and enrolment roles first, and the test's options follow,
        // so each test only adds watchlists and server settings.
        List<String> args = new ArrayList<String>(Arrays.asList("--user", "ann:pw:MobileAppFaceSearch,MobileAppSubjectEnrolment"));
        args.addAll(Arrays.asList(options));
        // Added before sign-in so that server() in the next line returns this new server.
        servers.add(AppHost.server(args.toArray(new String[0])));
        return AppHost.signIn(server(), "ann", "pw");
    }

    private FaceServer server() {
        // The newest server; with no sign-in yet the list is empty and get throws.
        return servers.get(servers.size() - 1);
    }

    private ActivityController<EnrollmentActivity> openEnrollment(Activity main) {
        // The enrolment button leads first to a permission screen; the enrolment screen starts
        // only once its request is granted.
        main.findViewById(R.id.enrollmentBtn).performClick();
        Activity permission = AppHost.followNext(main);
        AppHost.grantRequested(permission);
        // The enrolment screen is built from the intent that the permission screen started and is
        // run through setup (create, start, resume); the controller is returned so that tests can
        // recreate it.
        return Robolectric.buildActivity(EnrollmentActivity.class, AppHost.nextStarted(permission)).setup();
    }

    /** Chooses the camera; the camera app writes the photo where MediaActivity asked; no crop app. */
    private static void takePhoto(Activity activity, byte[] photo) throws Exception {
        JobSteps.takePhoto(activity, photo);
        // No crop app is installed here, so the screen shows a dialog instead, and closing it ends
        // the crop step.
        endCropWithoutCropApp(activity);
    }

    /** The gallery returns a picked JPEG file; the one crop app, started again on recreation, writes its crop where it was asked. */
    private static void pickFromGalleryAndCrop(ActivityController<EnrollmentActivity> controller, byte[] photo) throws Exception {
        // Installed before the pick, so the single crop app is started directly without a chooser.
        ComponentName cropApp = JobSteps.addCropApp("Cropper");
        Activity activity = controller.get();
        File picked = new File(activity.getExternalFilesDir(null), "picked.jpg");
        // The picked photo is written to a real file so the screen can read it back from its Uri.
        Files.write(picked.toPath(), photo);

        // Item 1 of the source dialog is the gallery.
        shadowOf(AppHost.latestAlert()).clickOnItem(1);
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, gallery.intent.getAction());
        // The gallery answers with the picked file's Uri as the result data.
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(cropApp, crop.intent.getComponent());
        // The output Uri asked for before recreation; the new instance must start the crop again
        // with the same output.
        Uri output = crop.intent.getParcelableExtra("output");
        activity = controller.recreate().get();
        crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(output, crop.intent.getParcelableExtra("output"));
        // Acts as the crop app: the photo is written where the output extra points.
        try (OutputStream out = activity.getContentResolver().openOutputStream((Uri) crop.intent.getParcelableExtra("output"))) {
            out.write(photo);
        }
        // No result data: the screen reads the crop from the output Uri it asked for.
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, null);
    }

    private static void endCropWithoutCropApp(Activity activity) {
        AlertDialog crop = AppHost.latestAlert();
        // The dialog says the image cannot be cropped.
        assertTrue(AppHost.texts(activity).contains(activity.getString(R.string.cant_crop_image)));
        crop.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for the dialog to close so that later steps see the state after the crop step.
        AppHost.pumpUntil("the crop dialog to close", () -> !crop.isShowing());
    }

    private static void type(Activity enrollment, String firstName, String lastName) {
        ((EditText) enrollment.findViewById(R.id.firstNameTxt)).setText(firstName);
        ((EditText) enrollment.findViewById(R.id.lastNameTxt)).setText(lastName);
    }

    /**
     * Texts of the watchlist radios in child order, all of them or only the checked ones; Staff
     * and VIP with VIP checked give [Staff, VIP] or [VIP].
     */
    private static List<String> radioTexts(Activity enrollment, boolean checkedOnly) {
        RadioGroup group = (RadioGroup) enrollment.findViewById(R.id.watchlistRadioGroup);
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < group.getChildCount(); i++) {
            RadioButton button = (RadioButton) group.getChildAt(i);
            if (!checkedOnly || button.isChecked()) {
                texts.add(button.getText().toString());
            }
        }
        return texts;
    }

    private static byte[] flatJpeg() {
        // A 240x320 frame of one grey with nothing in it, compressed to JPEG at quality 90, for a
        // photo the server check refuses.
        Bitmap bitmap = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}

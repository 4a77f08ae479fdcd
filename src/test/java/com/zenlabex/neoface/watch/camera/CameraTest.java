/*
 * Runs the phone-as-IP-camera flow end to end against a local FaceServer whose user holds the
 * camera permission. Each test signs in, opens the camera settings and applies a choice, then
 * streams. The HTTP test reads the MJPEG multipart stream through a raw socket. The RTSP test
 * walks a client through OPTIONS, DESCRIBE, SETUP, PLAY and TEARDOWN. Both check the start and
 * rotation reports the server receives and that the port is closed at the end. The helpers line,
 * part and rtsp parse the wire format by hand, and addCamera, also used by CameraRulesTest,
 * registers the device cameras with Robolectric's camera shadow.
 */
package com.zenlabex.neoface.watch.camera;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenlabex.neoface.watch.AppHost;
import com.zenlabex.neoface.watch.LoginActivity;
import com.zenlabex.neoface.watch.MainActivity;
import com.zenlabex.neoface.watch.R;
import com.zenlabex.neoface.watch.camera.http.HttpCameraActivity;
import com.zenlabex.neoface.watch.dto.camera.CameraDeviceConfig;
import com.zenlabex.neoface.watch.util.CameraUtil;
import com.zenlabex.neoface.watch.util.network.HttpUtil;
import com.zenlabex.neoface.watch.util.preference.PreferenceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import host.ShadowYuvImage;
import server.FaceServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The phone as an IP camera: settings, MJPEG over HTTP, RTSP; the test plays the device's cameras. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowYuvImage.class)
public class CameraTest {

    /**
     * A fresh server is started in each setUp and stopped in tearDown, so no port or thread
     * outlives a test.
     */
    private FaceServer server;

    @Before
    public void setUp() {
        AppHost.reset();
        // The user spec is name, password and permission separated by colons; signIn below uses
        // alice and secret.
        server = AppHost.server("--user", "alice:secret:MobileAppIpCamera");
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90, 352, 288, 176, 144);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270, 640, 480, 320, 240);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A camera of the device with its mounting angle and preview sizes. */
    static void addCamera(int id, int facing, int orientation, int... sizes) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
        Camera camera = Camera.open(id);
        Camera.Parameters parameters = camera.getParameters();
        ShadowCamera.ShadowParameters shadow = Shadow.extract(parameters);
        // initSupportedPreviewSizes starts an empty list, so only the pairs given here become
        // supported sizes.
        shadow.initSupportedPreviewSizes();
        // sizes holds width,height pairs and must have an even length.
        for (int i = 0; i < sizes.length; i += 2) {
            shadow.addSupportedPreviewSize(sizes[i], sizes[i + 1]);
        }
        camera.setParameters(parameters);
        camera.release();
    }

    @Test
    public void settingsComeFirstApplyStoresTheChoiceAndLaterStartsSkipThem() {
        MainActivity main = signIn();
        CameraSettingsActivity settings = openSettings(main);
        // With nothing stored, the host field shows the device's camera server address with port
        // 8086.
        assertEquals(HttpUtil.getCameraServerIPAddress(true) + ":8086", text(settings, R.id.hostTxt));
        assertTrue(settings.findViewById(R.id.front).isShown() && settings.findViewById(R.id.rear).isShown());
        // The defaults are the rear camera, its largest size (position 1 of the ascending list),
        // high quality and the RTSP server.
        assertEquals(R.id.rear, checked(settings, R.id.cameraSelection));
        assertEquals(Arrays.asList("176x144", "352x288"), resolutions(settings));
        assertEquals(1, ((Spinner) settings.findViewById(R.id.resolutions)).getSelectedItemPosition());
        assertEquals(R.id.high, checked(settings, R.id.quality));
        assertEquals(R.id.rtspServer, checked(settings, R.id.serverProtocol));

        // 70000 is above the TCP port maximum of 65535. The apply must be refused: an error text
        // shows, nothing is stored and the screen stays open.
        AppHost.type(settings, R.id.portTxt, "70000");
        settings.findViewById(R.id.applyBtn).performClick();
        assertTrue(AppHost.texts(settings).contains(settings.getString(R.string.incorrect_port)));
        SharedPreferences preferences = PreferenceUtil.getPreferences(settings, false);
        // Neither the port key nor "CAMERA_FIRST" may exist after the refused apply.
        assertFalse(preferences.contains("rtsp_port") || preferences.contains("CAMERA_FIRST"));
        assertFalse(settings.isFinishing());
        AppHost.latestAlert().dismiss();

        // Choosing the front camera reloads the resolution list with camera 1's sizes.
        settings.findViewById(R.id.front).performClick();
        assertEquals(Arrays.asList("320x240", "640x480"), resolutions(settings));
        ((Spinner) settings.findViewById(R.id.resolutions)).setSelection(0);
        settings.findViewById(R.id.low).performClick();
        // A port that is free on this machine, for the camera server the app will open.
        int port = AppHost.freePort();
        Intent opened = apply(settings, R.id.httpServer, port);
        assertEquals(HttpCameraActivity.class.getName(), opened.getComponent().getClassName());
        CameraDeviceConfig chosen = CameraUtil.getCamera(settings);
        assertEquals(1, chosen.getCameraId());
        assertEquals(320, chosen.getSelectedSize().getWidth());
        assertEquals(R.id.low, CameraUtil.getQuality(chosen));
        // The chosen port is kept as a string that HttpUtil reads back.
        assertEquals(String.valueOf(port), HttpUtil.getCameraServerPort(settings));

        // With a choice stored, the camera button goes through one screen and then straight to the
        // HTTP camera instead of the settings.
        main.findViewById(R.id.cameraBtn).performClick();
        Activity permission = AppHost.followNext(main);
        assertEquals(HttpCameraActivity.class.getName(), AppHost.nextStarted(permission).getComponent().getClassName());
    }

    @Test
    public void httpCameraStreamsStandByThenTheTurnedPreviewFrameThenTheFinalImage() throws Exception {
        int port = AppHost.freePort();
        Intent intent = apply(openSettings(signIn()), R.id.httpServer, port);
        ActivityController<HttpCameraActivity> controller = Robolectric.buildActivity(HttpCameraActivity.class, intent).setup();
        HttpCameraActivity activity = controller.get();
        // The activity sends the start and rotation reports to the server asynchronously, so the
        // test pumps until both have arrived.
        AppHost.pumpUntil("camera reports", () -> server.lastCameraStarted() != null && server.lastCameraRotate() != null);
        // The rear camera mounted at 90 with the screen at rotation 0 gives a start angle of "90",
        // matching CameraRulesTest's table.
        assertReport(server.lastCameraStarted(), port, "90");
        assertReport(server.lastCameraRotate(), port, "0");
        // The stream only starts after the preview surface comes up.
        surfaceCreated(activity);

        byte[] standBy = activity.getResources().openRawResource(R.raw.camera_standby).readAllBytes();
        byte[] last = activity.getResources().openRawResource(R.raw.camera_final).readAllBytes();
        try (Socket socket = connect(port)) {
            socket.getOutputStream().write("GET / HTTP/1.1\r\nHost: localhost\r\n\r\n".getBytes("ISO-8859-1"));
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // The stream answers with HTTP/1.0 and a multipart/x-mixed-replace type; its first
            // part is the stand-by JPEG from the raw resources, sent before any preview frame.
            assertEquals("HTTP/1.0 200 OK", line(in));
            assertTrue(line(in).startsWith("Content-Type: multipart/x-mixed-replace"));
            assertEquals("", line(in));
            assertArrayEquals(standBy, part(in));

            Camera camera = ReflectionHelpers.getField(activity, "camera");
            // One NV21 preview frame of 352x288 takes 352 * 288 * 3 / 2 = 152064 bytes.
            shadowOf(camera).invokePreviewCallback(new byte[352 * 288 * 3 / 2]);
            byte[] frame;
            // Stand-by parts may keep coming until the fed frame is encoded, so they are skipped.
            do {
                frame = part(in);
            } while (Arrays.equals(frame, standBy));
            Bitmap bitmap = BitmapFactory.decodeByteArray(frame, 0, frame.length);
            // The frame decodes as 288x352: the 352x288 preview turned by the 90-degree mount.
            assertEquals(288, bitmap.getWidth());
            assertEquals(352, bitmap.getHeight());

            // Pausing ends the stream. The loop keeps the last part before the closing boundary,
            // which must be the final image.
            controller.pause();
            byte[] received = frame;
            for (byte[] next = part(in); next != null; next = part(in)) {
                received = next;
            }
            assertArrayEquals(last, received);
        }
        assertRefused(port);
    }

    @Test
    public void rtspCameraAnswersAClientReportsRotationAndStopsForTheSettings() throws Exception {
        int port = AppHost.freePort();
        Intent intent = apply(openSettings(signIn()), R.id.rtspServer, port);
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class, intent).setup();
        CameraActivity activity = controller.get();
        AppHost.pumpUntil("camera started", () -> server.lastCameraStarted() != null);
        assertReport(server.lastCameraStarted(), port, "90");

        // In landscape at rotation 270, the rear camera at 90 gives (90 - 270 + 360) % 360 = 180,
        // the angle the rotate report must carry.
        RuntimeEnvironment.setQualifiers("+land");
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        controller.configurationChange();
        AppHost.pumpUntil("camera rotated", () -> server.lastCameraRotate() != null);
        assertReport(server.lastCameraRotate(), port, "180");

        // The surface must come up before a client connects.
        surfaceCreated(activity);
        String url = "rtsp://localhost:" + port + "/";
        try (Socket socket = connect(port)) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            // Each request carries the next CSeq, which rtsp checks is echoed back first.
            assertTrue(rtsp(out, in, "OPTIONS " + url, 1, "").contains("Public: DESCRIBE, SETUP, TEARDOWN, PLAY"));
            String describe = rtsp(out, in, "DESCRIBE " + url, 2, "Accept: application/sdp\r\n");
            // The SDP must advertise the selected 352x288 size and a 30 fps rate.
            assertTrue(describe, describe.contains("a=framesize:96 352-288") && describe.contains("a=framerate:30"));
            String setup = rtsp(out, in, "SETUP " + url + "trackID=0", 3, "Transport: RTP/AVP/UDP;unicast;client_port=5000-5001\r\n");
            // The server echoes the client's UDP ports and adds its own.
            assertTrue(setup, setup.contains("client_port=5000-5001;server_port="));
            // The session id is cut from the SETUP answer's Session header and sent again with
            // PLAY and TEARDOWN.
            String session = setup.replaceAll("(?s).*Session: (\\d+).*", "$1");
            assertTrue(rtsp(out, in, "PLAY " + url, 4, "Session: " + session + "\r\n").contains("RTP-Info: url=" + url + "trackID=0"));
            assertTrue(rtsp(out, in, "TEARDOWN " + url, 5, "Session: " + session + "\r\n").contains("Session: " + session));
        }

        // The camera is taken before leaving the screen so that its release can be checked
        // afterwards.
        Camera camera = ReflectionHelpers.getField(activity, "camera");
        activity.findViewById(R.id.settingsBtn).performClick();
        assertEquals(CameraSettingsActivity.class.getName(), AppHost.nextStarted(activity).getComponent().getClassName());
        assertTrue(shadowOf(camera).isReleased());
        assertRefused(port);
    }

    /**
     * Points the app at the local server, then follows the permission screen, the splash and the
     * login as in StartTest, and signs in as alice.
     */
    private MainActivity signIn() {
        AppHost.useServer("localhost:" + server.port());
        Activity first = AppHost.launch();
        AppHost.grantRequested(first);
        return AppHost.signIn((LoginActivity) AppHost.followNext(AppHost.followNext(first)), "alice", "secret");
    }

    private static CameraSettingsActivity openSettings(MainActivity main) {
        // While no camera choice is stored, the camera button leads through one screen to the
        // settings.
        main.findViewById(R.id.cameraBtn).performClick();
        return (CameraSettingsActivity) AppHost.followNext(AppHost.followNext(main));
    }

    /** Chooses the protocol, types the port and applies: the screen it opens. */
    private static Intent apply(CameraSettingsActivity settings, int protocol, int port) {
        settings.findViewById(protocol).performClick();
        AppHost.type(settings, R.id.portTxt, String.valueOf(port));
        settings.findViewById(R.id.applyBtn).performClick();
        // The result is the started intent, not a running activity; callers build the activity
        // from it with Robolectric.
        return AppHost.nextStarted(settings);
    }

    /** The device's preview surface comes up. */
    private static void surfaceCreated(Activity activity) {
        // The preview SurfaceView is the first child of surfaceContainer.
        SurfaceView view = (SurfaceView) ((ViewGroup) activity.findViewById(R.id.surfaceContainer)).getChildAt(0);
        SurfaceHolder holder = view.getHolder();
        // The callbacks are copied first, so the loop is not disturbed if a callback changes the
        // holder's list.
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(view).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(holder);
        }
    }

    /**
     * Each report map carries ipAddress, port and angle as strings.
     */
    private static void assertReport(Map<String, String> report, int port, String angle) {
        assertEquals(HttpUtil.getCameraServerIPAddress(true), report.get("ipAddress"));
        assertEquals(String.valueOf(port), report.get("port"));
        assertEquals(angle, report.get("angle"));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int checked(Activity activity, int group) {
        return ((RadioGroup) activity.findViewById(group)).getCheckedRadioButtonId();
    }

    private static List<String> resolutions(Activity activity) {
        Spinner spinner = (Spinner) activity.findViewById(R.id.resolutions);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            labels.add((String) spinner.getItemAtPosition(i));
        }
        return labels;
    }

    private static Socket connect(int port) throws IOException {
        Socket socket = new Socket("localhost", port);
        // Reads give up after 20 seconds, so a stalled stream fails the test instead of hanging
        // it.
        socket.setSoTimeout(20000);
        return socket;
    }

    /**
     * Only a ConnectException counts as closed; any other IO error is rethrown so the test fails.
     */
    private static void assertRefused(int port) {
        try (Socket ignored = new Socket("localhost", port)) {
            fail("still listening on " + port);
        } catch (ConnectException expected) {
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sends one RTSP request; the answer's head and body, after checking its status and CSeq. */
    private static String rtsp(OutputStream out, DataInputStream in, String request, int cseq, String headers) throws IOException {
        // headers must end each line with \r\n itself; the extra \r\n closes the request head.
        out.write((request + " RTSP/1.0\r\nCSeq: " + cseq + "\r\n" + headers + "\r\n").getBytes("ISO-8859-1"));
        assertEquals("RTSP/1.0 200 OK", line(in));
        StringBuilder answer = new StringBuilder();
        int length = 0;
        // Header lines are gathered up to the blank line. Content-Length sets the body size, and
        // the body is 0 bytes when the header is absent.
        for (String line = line(in); !line.isEmpty(); line = line(in)) {
            answer.append(line).append('\n');
            if (line.startsWith("Content-Length: ")) {
                // substring(16) skips "Content-Length: ", which is 16 characters.
                length = Integer.parseInt(line.substring(16));
            }
        }
        byte[] body = new byte[length];
        in.readFully(body);
        assertTrue(answer.toString(), answer.toString().startsWith("CSeq: " + cseq + "\n"));
        return answer + new String(body, "ISO-8859-1");
    }

    /** The next JPEG of the multipart stream; null at its end. */
    private static byte[] part(DataInputStream in) throws IOException {
        // Each part opens with a boundary line, and "--cameraframe--" marks the end of the stream.
        String boundary = line(in);
        if (boundary.equals("--cameraframe--")) {
            return null;
        }
        assertEquals("--cameraframe", boundary);
        // A part without Content-Length keeps -1, and the allocation below then fails.
        int length = -1;
        for (String line = line(in); !line.isEmpty(); line = line(in)) {
            if (line.startsWith("Content-Length: ")) {
                length = Integer.parseInt(line.substring(16));
            }
        }
        byte[] jpeg = new byte[length];
        in.readFully(jpeg);
        // An empty line follows each JPEG, before the next boundary.
        assertEquals("", line(in));
        return jpeg;
    }

    /**
     * Reads bytes up to \n and drops every \r, so CRLF and LF endings both work. End of stream
     * before \n throws. ISO-8859-1 maps each byte to one character.
     */
    private static String line(DataInputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new IOException("stream ended");
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString("ISO-8859-1");
    }
}

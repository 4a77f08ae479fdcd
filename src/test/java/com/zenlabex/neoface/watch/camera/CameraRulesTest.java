/*
 * Checks the camera rules the app derives from the device's cameras without any server. It covers
 * the display orientation CameraUtil computes from a camera's mount angle and the screen rotation.
 * It covers the per-camera configuration CameraUtil.init builds from preview sizes and camcorder
 * profiles and keeps in preferences. It also covers the NV21 turning and mirroring done by
 * BitmapUtil.createFromNV21. setUp resets the app and registers cameras 0 and 1 through
 * CameraTest.addCamera; every test below relies on those ids.
 */
package com.zenlabex.neoface.watch.camera;

import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.view.Surface;
import android.view.WindowManager;

import com.zenlabex.neoface.watch.AppHost;
import com.zenlabex.neoface.watch.R;
import com.zenlabex.neoface.watch.camera.http.BitmapUtil;
import com.zenlabex.neoface.watch.dto.camera.CameraDeviceConfig;
import com.zenlabex.neoface.watch.util.CameraUtil;
import com.zenlabex.neoface.watch.util.preference.PreferenceUtil;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamcorderProfile;

import java.io.IOException;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CameraRulesTest {

    @Before
    public void setUp() {
        AppHost.reset();
        // Sizes follow as width,height pairs, so camera 0 offers 352x288 and 176x144.
        CameraTest.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90, 352, 288, 176, 144);
        CameraTest.addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270, 640, 480);
    }

    @Test
    public void displayOrientationFollowsTheMountAndTheScreenRotationMirroredForTheFrontCamera() {
        CameraTest.addCamera(2, Camera.CameraInfo.CAMERA_FACING_FRONT, 90);
        // Rows are cameras 0 to 2, columns the rotations 0, 90, 180 and 270 degrees. The back
        // camera row fits (mount - degrees + 360) % 360, e.g. 90 at 180 degrees gives 270. The
        // front rows fit (360 - (mount + degrees) % 360) % 360, e.g. camera 1 at 270 and rotation
        // 0 gives 90, and camera 2 at 90 and rotation 90 gives 180.
        int[][] expected = {{90, 0, 270, 180}, {90, 0, 270, 180}, {270, 180, 90, 0}};
        int[] rotations = {Surface.ROTATION_0, Surface.ROTATION_90, Surface.ROTATION_180, Surface.ROTATION_270};
        WindowManager windows = AppHost.app().getSystemService(WindowManager.class);
        for (int camera = 0; camera < 3; camera++) {
            for (int i = 0; i < 4; i++) {
                shadowOf(windows.getDefaultDisplay()).setRotation(rotations[i]);
                assertEquals("camera " + camera + " rotation " + i, expected[camera][i],
                        CameraUtil.getCameraDisplayOrientation(AppHost.app(), camera));
            }
        }
    }

    @Test
    public void initStoresEachCameraWithItsProfileBitratesThatQualityMapsBackAndKeepsTheChoiceLater() throws Exception {
        // A camera without a high-speed profile takes its QUALITY_HIGH one, not its lowest.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_LOW, profile(2000000));
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, profile(10000000));
        // Camera 1 has only a high-speed profile, and its high bitrate is read back below as
        // 5000000.
        ShadowCamcorderProfile.addProfile(1, CamcorderProfile.QUALITY_HIGH_SPEED_HIGH, profile(5000000));
        // init must run after the profiles are added; it reads them together with the cameras
        // registered in setUp.
        CameraUtil.init(AppHost.app());
        assertEquals(2, CameraUtil.getCamerasCount(AppHost.app()));

        CameraDeviceConfig rear = CameraUtil.getCamera(AppHost.app());
        assertEquals(0, rear.getCameraId());
        // The size list is expected in ascending order even though 352x288 was registered first,
        // while the default selection is the largest size.
        assertEquals(176, rear.getSizes().get(0).getWidth());
        assertEquals(352, rear.getSelectedSize().getWidth());
        assertEquals(288, rear.getSelectedSize().getHeight());
        assertEquals(30, rear.getFrameRate());
        // The expected medium and low bitrates are 60% and 40% of the profile's 10000000.
        assertEquals(10000000, rear.getHighBitrate());
        assertEquals(6000000, rear.getMediumBitrate());
        assertEquals(4000000, rear.getLowBitrate());
        // getQuality maps the selected bitrate back to a quality radio id; before any choice the
        // high bitrate is the selected one.
        assertEquals(R.id.high, CameraUtil.getQuality(rear));
        rear.setSelectedBitRate(6000000);
        assertEquals(R.id.medium, CameraUtil.getQuality(rear));
        rear.setSelectedBitRate(4000000);
        assertEquals(R.id.low, CameraUtil.getQuality(rear));
        // The settings screen stores the choice for camera 0; the next start keeps it.
        rear.setSelectedSize(rear.getSizes().get(0));
        // The key is "CAMERA_SELECTION" plus the camera id, holding rear.toString(), which by now
        // carries the 4000000 bitrate and the 176x144 size. The second init is expected to keep
        // this stored value instead of rebuilding the defaults.
        PreferenceUtil.getPreferences(AppHost.app(), false).edit().putString("CAMERA_SELECTION0", rear.toString()).commit();
        CameraUtil.init(AppHost.app());
        assertEquals(R.id.low, CameraUtil.getQuality(CameraUtil.getCamera(AppHost.app())));
        assertEquals(176, CameraUtil.getCamera(AppHost.app()).getSelectedSize().getWidth());
        // 1000000 equals none of the three bitrates, so getQuality is expected to throw.
        rear.setSelectedBitRate(1000000);
        try {
            CameraUtil.getQuality(rear);
            fail("a bitrate of no quality");
        } catch (RuntimeException expected) {
        }

        // Parsing camera 1's stored string shows that init stored every camera, not only the
        // current one.
        CameraDeviceConfig front = new CameraDeviceConfig(
                PreferenceUtil.getPreferences(AppHost.app(), false).getString("CAMERA_SELECTION1", null));
        assertEquals(5000000, front.getHighBitrate());
        assertEquals(640, front.getSelectedSize().getWidth());
    }

    /**
     * Only the bitrate varies between profiles; 30 is the frame rate the test expects back from
     * getFrameRate, and 352x288 is the video size.
     */
    private static CamcorderProfile profile(int videoBitRate) {
        return ShadowCamcorderProfile.createProfile(0, 0, 0, 0, videoBitRate, 30, 352, 288, 0, 0, 0, 0);
    }

    @Test
    public void nv21FramesTurnClockwiseAndMirrorLumaAndChroma() throws IOException {
        // 4x2 luma 0..7, then one V,U pair per 2x2 block: A = 20,21 (left), B = 22,23 (right).
        assertTurned(0, false, 4, new int[]{0, 1, 2, 3, 4, 5, 6, 7, 20, 21, 22, 23});
        // A 90-degree turn makes the 4x2 frame 2x4, and each new row reads an old column from
        // bottom to top, so the first row is 4,0. Block A stays ahead of B because the left block
        // moves to the top.
        assertTurned(90, false, 2, new int[]{4, 0, 5, 1, 6, 2, 7, 3, 20, 21, 22, 23});
        assertTurned(180, false, 4, new int[]{7, 6, 5, 4, 3, 2, 1, 0, 22, 23, 20, 21});
        assertTurned(270, false, 2, new int[]{3, 7, 2, 6, 1, 5, 0, 4, 22, 23, 20, 21});
        // Mirroring alone reverses each luma row and swaps the two chroma blocks, keeping each V,U
        // pair intact.
        assertTurned(0, true, 4, new int[]{3, 2, 1, 0, 7, 6, 5, 4, 22, 23, 20, 21});
        assertTurned(270, true, 2, new int[]{7, 3, 6, 2, 5, 1, 4, 0, 22, 23, 20, 21});
        // 45 is not a multiple of 90 and is expected to be rejected with an IOException.
        try {
            BitmapUtil.createFromNV21(frame(), 4, 2, 45, false);
            fail("45 degrees");
        } catch (IOException expected) {
        }
    }

    private static byte[] frame() {
        return new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 20, 21, 22, 23};
    }

    /**
     * The height is checked as the 8 luma bytes divided by the width, so a width of 4 gives 2 and
     * a width of 2 gives 4.
     */
    private static void assertTurned(int rotation, boolean mirror, int width, int[] expected) throws IOException {
        YuvImage image = BitmapUtil.createFromNV21(frame(), 4, 2, rotation, mirror);
        byte[] bytes = new byte[expected.length];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) expected[i];
        }
        assertArrayEquals(rotation + " " + mirror, bytes, image.getYuvData());
        assertEquals(width, image.getWidth());
        assertEquals(8 / width, image.getHeight());
    }
}

/*
 * Probes the device's cameras once and saves one configuration per camera in shared preferences.
 * Each configuration is stored as the config's string form under "CAMERA_SELECTION" followed by
 * the camera id, and the chosen id and the camera count are stored beside them. getCamera and
 * openCamera read the chosen entry back, so init must have run first or they throw. The other
 * helpers adjust Camera.Parameters (exposure and white balance locks, continuous focus) or compute
 * values from camera data: display orientation, and the largest picture or preview size within a
 * bound.
 */
package com.zenlabex.neoface.watch.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.zenlabex.neoface.watch.R;
import com.zenlabex.neoface.watch.dto.camera.CameraDeviceConfig;
import com.zenlabex.neoface.watch.dto.camera.Size;
import com.zenlabex.neoface.watch.util.preference.PreferenceUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.majorkernelpanic.streaming.video.VideoQuality;

import org.json.JSONException;

public final class CameraUtil {

    /**
     * Only static helpers, so instances are blocked.
     */
    private CameraUtil(){};

    /**
     * Probes every camera and stores its sizes, frame rate and bitrates. It runs only when the stored
     * selection is -1 (never set); once a camera is selected nothing is done.
     */
    public static void init(Context context){
        SharedPreferences preferences = PreferenceUtil.getPreferences(context, false);
        int cameraSelectionInt = preferences.getInt("CAMERA_SELECTION", -1);
        if (cameraSelectionInt < 0) {
            int numberOfCameras = Camera.getNumberOfCameras();
            List<CameraDeviceConfig> cameras = new ArrayList<CameraDeviceConfig>(numberOfCameras);

            for (int cameraIdx = 0; cameraIdx < numberOfCameras; cameraIdx++) {
                // Each camera is opened only long enough to read its parameters, and it is
                // released at the end of the loop body.
                Camera camera = Camera.open(cameraIdx);
                CameraDeviceConfig camConfig = new CameraDeviceConfig();
                camConfig.setCameraId(cameraIdx);
                // Android returns null here when the camera has no video sizes separate from its
                // preview sizes. That case is handled below by falling back to the preview list.
                List<Camera.Size> supportedVideoSizes = camera.getParameters().getSupportedVideoSizes();

                StringBuilder supportedVideoSizeLog = new StringBuilder();
                if (supportedVideoSizes != null) {
                    for (Camera.Size size : supportedVideoSizes) {
                        supportedVideoSizeLog.append(size.width + "*" + size.height + ", ");
                    }
                    Log.d("CAMERA INIT ", "Camera " + cameraIdx + " , supportedVideoSizes " + supportedVideoSizeLog.toString());
                } else {
                    Log.d("CAMERA INIT ", "Camera " + cameraIdx + " , supportedVideoSizes null");
                }

                List<Camera.Size> supportedPreviewSizes = camera.getParameters().getSupportedPreviewSizes();

                StringBuilder previewSizeLog = new StringBuilder();
                if (supportedPreviewSizes != null) {
                    for (Camera.Size size : supportedPreviewSizes) {
                        previewSizeLog.append(size.width + "*" + size.height + ", ");
                    }
                    Log.d("CAMERA INIT ", "Camera " + cameraIdx + " , supportedPreviewSizes " + previewSizeLog.toString());
                } else {
                    Log.d("CAMERA INIT ", "Camera " + cameraIdx + " , supportedPreviewSizes null");
                }

                StringBuilder pictureSizeLog = new StringBuilder();
                if (camera.getParameters().getSupportedPictureSizes() != null) {
                    for (Camera.Size size : camera.getParameters().getSupportedPictureSizes()) {
                        pictureSizeLog.append(size.width + "*" + size.height + ", ");
                    }
                    Log.d("CAMERA INIT ", "Camera " + cameraIdx + " , supportedPictureSizes " + pictureSizeLog.toString());
                } else {
                    Log.d("CAMERA INIT ", "Camera " + cameraIdx + " , supportedPictureSizes null");
                }

                // Keeps only the video sizes that are also preview sizes. Camera.Size equality
                // compares width and height.
                if (supportedVideoSizes!=null)
                    supportedVideoSizes.retainAll(supportedPreviewSizes);

                List<Camera.Size> sizesList = supportedVideoSizes == null ? supportedPreviewSizes : supportedVideoSizes;
                // Sorts by width, ascending. The sort is stable, so sizes of equal width keep
                // their order. For example 1280*720, 640*480 and 1920*1080 become 640*480,
                // 1280*720, 1920*1080.
                Collections.sort(sizesList, new Comparator<Camera.Size>() {
                    @Override
                    public int compare(Camera.Size lhs, Camera.Size rhs) {
                        return lhs.width - rhs.width;
                    }
                });
                StringBuilder sizesLog = new StringBuilder();
                // Each size is copied into the app's own Size type in the sorted order, so the
                // last entry is the widest.
                for (Camera.Size size : sizesList) {
                    sizesLog.append(size.width + "*" + size.height + ", ");
                    Size configSize = new Size();
                    configSize.setWidth(size.width);
                    configSize.setHeight(size.height);
                    camConfig.getSizes().add(configSize);
                }

                // Index 1 is the top of the returned range. Android frame-rate ranges are in
                // frames per second times 1000, so 30000 becomes 30.
                int maxSupportedFramerate = VideoQuality.determineMaximumSupportedFramerate(camera.getParameters())[1];
                camConfig.setFrameRate(maxSupportedFramerate / 1000);

                // Uses this camera's QUALITY_HIGH profile unless it offers QUALITY_HIGH_SPEED_HIGH.
                // With no profile, the high bitrate falls back to 100000.
                CamcorderProfile camcorderprofile = CamcorderProfile.get(cameraIdx, CamcorderProfile.QUALITY_HIGH);
                if (CamcorderProfile.hasProfile(cameraIdx, CamcorderProfile.QUALITY_HIGH_SPEED_HIGH))
                    camcorderprofile = CamcorderProfile.get(cameraIdx, CamcorderProfile.QUALITY_HIGH_SPEED_HIGH);
                int highBitrate = camcorderprofile == null ? 100000 : camcorderprofile.videoBitRate;
                camConfig.setHighBitrate(highBitrate);
                // The medium and low bitrates are truncated to int. For example a high of 17000000
                // gives 10200000 and 6800000, and the 100000 fallback gives 60000 and 40000.
                // getQuality later compares against these exact values.
                camConfig.setMediumBitrate((int) (highBitrate * 0.6));
                camConfig.setLowBitrate((int) (highBitrate * 0.4));



                // A new camera starts at the high bitrate, which getQuality maps to R.id.high.
                camConfig.setSelectedBitRate(camConfig.getHighBitrate());

                // With the sizes sorted by width, the last entry is the widest one, for example
                // 1920*1080 in the sort example above. If there are no sizes, no selected size is
                // set.
                if (camConfig.getSizes().size() > 0)
                    camConfig.setSelectedSize(camConfig.getSizes().get(camConfig.getSizes().size() - 1));


                cameras.add(camConfig);

                // For camera 0 the key is "CAMERA_SELECTION0". getCamera parses this string as
                // JSON, so the config's toString must stay JSON. commit writes the value before
                // returning.
                preferences.edit().putString("CAMERA_SELECTION" + camConfig.getCameraId(), camConfig.toString()).commit();
                Log.d("CAMERA INIT ", "Camera saved" + camConfig.toString());
                Log.d("CAMERA INIT ", "Camera " + cameraIdx + " , sizes " + sizesLog.toString());
                camera.release();
                Log.d("CAMERA INIT ", "Camera released");

            }
            preferences.edit().putInt("CAMERA_COUNT", cameras.size()).commit();
            // Both branches select the first probed camera, which is id 0. With no cameras the
            // selection stays -1, so the next init probes again and getCamera throws.
            if(cameras.size()==1) {
                CameraDeviceConfig cameraDeviceConfig = cameras.get(0);
                preferences.edit().putInt("CAMERA_SELECTION", cameraDeviceConfig.getCameraId()).commit();
            }else if(cameras.size()>1){
                preferences.edit().putInt("CAMERA_SELECTION", cameras.get(0).getCameraId()).commit();
            }
        }
    }

    /**
     * Returns 0 until init has stored a count.
     */
    public static int getCamerasCount(Context context){
        return PreferenceUtil.getPreferences(context, false).getInt("CAMERA_COUNT", 0);
    }

    /**
     * Maps the selected bitrate back to a view id by exact equality, testing high, then medium,
     * then low. For example, with 100000/60000/40000 and a selected 60000 it returns R.id.medium.
     * If two levels are equal, the earlier test wins. A selected value equal to none of the three
     * throws.
     */
    public static int getQuality(CameraDeviceConfig cameraDeviceConfig) {
        int bitrate = cameraDeviceConfig.getSelectedBitRate();
        if(bitrate== cameraDeviceConfig.getHighBitrate()){
            return R.id.high;
        }else  if(bitrate== cameraDeviceConfig.getMediumBitrate()){
            return R.id.medium;
        }else  if(bitrate== cameraDeviceConfig.getLowBitrate()){
            return R.id.low;
        }
        throw new RuntimeException("Can't determine bitrate " + bitrate + ", allowed bitrates: " + cameraDeviceConfig.getHighBitrate()+", " + cameraDeviceConfig.getMediumBitrate()+", " + cameraDeviceConfig.getLowBitrate());
    }

    /**
     * Changes only the Parameters object, and sets only the locks the camera reports as supported.
     * The camera uses them once the caller passes the object to Camera.setParameters.
     */
    public static void lockExposureAndWhite(Camera.Parameters parameters) {
        if (parameters.isAutoExposureLockSupported())
            parameters.setAutoExposureLock(true);
        if(parameters.isAutoWhiteBalanceLockSupported()) {
            parameters.setAutoWhiteBalanceLock(true);
        }
    }

    /**
     * Mirrors lockExposureAndWhite and releases the same two locks, again only where they are
     * supported.
     */
    public static void unlockExposureAndWhite(Camera.Parameters parameters) {
        if (parameters.isAutoExposureLockSupported())
            parameters.setAutoExposureLock(false);
        if(parameters.isAutoWhiteBalanceLockSupported()) {
            parameters.setAutoWhiteBalanceLock(false);
        }
    }

    /**
     * Prefers continuous-picture focus over continuous-video focus. When neither is listed, the
     * focus mode is left unchanged and the method returns false.
     */
    public static boolean startContinuousAutoFocus(Camera.Parameters parameters){
        boolean result = false;
        List<String> focusModes = parameters.getSupportedFocusModes();
        String focusMode = "";
        String cafPicture = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
        String cafVideo = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;

        if (focusModes.contains(cafPicture))
            focusMode = cafPicture;
        else if (focusModes.contains(cafVideo))
            focusMode = cafVideo;
        if (!focusMode.equals("")) {
            parameters.setFocusMode(focusMode);
            result = true;
        }

        return result;
    }

    /**
     * Reads the selected id, then the JSON stored for that id. It throws if init never stored a
     * selection, if the entry for it is missing, or if the JSON fails to parse. Each call builds a
     * new config, and this method writes nothing back.
     */
    public static CameraDeviceConfig getCamera(Context context){
        SharedPreferences preferences = PreferenceUtil.getPreferences(context, false);
        int cameraSelectionInt = preferences.getInt("CAMERA_SELECTION", -1);
        String cameraDeviceConfigJson = preferences.getString("CAMERA_SELECTION" + cameraSelectionInt, null);

        if (cameraSelectionInt < 0 || cameraDeviceConfigJson ==null)
            throw new RuntimeException("Cameras were not initialized");

        try {
            return new CameraDeviceConfig(cameraDeviceConfigJson);
        } catch (JSONException e) {
            throw new RuntimeException("Cameras were not initialized " + cameraDeviceConfigJson );
        }
    }

    /**
     * Opens the selected camera, so it throws the same way getCamera does when init has not run.
     */
    public static Camera openCamera(Context context){
        CameraDeviceConfig cameraDeviceConfig = getCamera(context);
        return Camera.open(cameraDeviceConfig.getCameraId());
    }

    public static int getCameraDisplayOrientation(Context context, int cameraId) {

        Camera.CameraInfo camInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, camInfo);

        WindowManager manager = (WindowManager)(context.getSystemService(Context.WINDOW_SERVICE));
        Display display = manager.getDefaultDisplay();

        int rotation = display.getRotation();

        int degrees = 0;
        // Turns the display rotation constant into degrees. Any other value leaves 0.
        switch (rotation) {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }

        Log.d("CAMERA ORIENTATION ", "rotation " + rotation);
        Log.d("CAMERA ORIENTATION ", "degrees " + degrees);
        Log.d("CAMERA ORIENTATION ", "camInfo.orientation " + camInfo.orientation);

        int result;
        if (camInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front camera: with a sensor orientation of 270 and a rotation of 0, this gives 270,
            // and the next line turns that into 90.
            result = (camInfo.orientation + degrees) % 360;
            result = (360 - result) % 360;  // compensate the mirror
        } else {  // back-facing
            // Back camera: adding 360 keeps the result positive. For example 90 - 270 + 360 gives
            // 180.
            result = (camInfo.orientation - degrees + 360) % 360;
        }

        return result;
    }

    /**
     * Returns the supported picture size with the largest area whose width and height both fit the
     * bounds, or null if none fits. For example, with bounds 1280*720 and sizes 640*480, 1280*720
     * and 1920*1080, it returns 1280*720.
     */
    public static Camera.Size getCameraPictureSize(int width, int height, Camera.Parameters p) {

        Camera.Size result = null;

        for (Camera.Size curPicSize: p.getSupportedPictureSizes()) {

            if (curPicSize.width<=width && curPicSize.height <= height) {

                if (result == null) {
                    result = curPicSize;
                } else {
                    int oldArea = result.width * result.height;
                    int newArea  = curPicSize.width * curPicSize.height;
                    // The test is strictly greater, so when two sizes have equal area the one
                    // listed first is kept.
                    if (newArea > oldArea) {
                        result = curPicSize;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Same selection as getCameraPictureSize, applied to the preview sizes. It also returns null
     * when nothing fits.
     */
    public static Camera.Size getCameraPreviewSize(int width, int height, Camera.Parameters p) {

        Camera.Size result = null;

        for (Camera.Size curPreviewSize: p.getSupportedPreviewSizes()) {

            if (curPreviewSize.width<=width && curPreviewSize.height <= height) {

                if (result == null) {
                    result = curPreviewSize;
                } else {
                    int oldArea = result.width * result.height;
                    int newArea  = curPreviewSize.width * curPreviewSize.height;
                    if (newArea > oldArea) {
                        result = curPreviewSize;
                    }
                }
            }
        }
        return result;
    }
}

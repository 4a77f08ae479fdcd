/*
 * Streams the device camera over HTTP: onResume builds a fresh preview surface, opens the camera
 * and starts the preview, and once the surface exists an HTTPServer is started on its own thread
 * with this activity as its helper. Each preview frame is rotated and, for a front camera,
 * flipped, then kept in lastYuvImage, and getByteArray compresses that frame to JPEG for the
 * server. Rotation changes and camera start are reported to the service through GET requests whose
 * results are ignored. onPause stops the server and releases the camera, so each resume opens them
 * again. Double-tapping blanks the screen while streaming continues.
 */
package com.zenlabex.neoface.watch.camera.http;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zenlabex.neoface.watch.FontActivity;
import com.zenlabex.neoface.watch.MainActivity;
import com.zenlabex.neoface.watch.R;
import com.zenlabex.neoface.watch.camera.CameraSettingsActivity;
import com.zenlabex.neoface.watch.dto.camera.CameraDeviceConfig;
import com.zenlabex.neoface.watch.dto.camera.Size;
import com.zenlabex.neoface.watch.util.CameraUtil;
import com.zenlabex.neoface.watch.util.network.HttpAsynkTask;
import com.zenlabex.neoface.watch.util.network.HttpUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.json.JSONObject;

public class HttpCameraActivity extends FontActivity implements HTTPServer.HttpServerHelper {
    private static final String TAG = "HttpCameraActivity";

    /**
     * Starts at a value Display.getRotation never returns (it gives 0 to 3), so the first
     * orientation event always triggers changeCameraOrientation.
     */
    private int lastRotation = -100;
    /**
     * Overwritten in onCreate from the camera count; when false, initCamera does nothing and
     * nothing is streamed.
     */
    private boolean cameraInitialized = true;
    private boolean canDetectOrientation = false;
    private boolean screenHidden = false;

    private String host;
    private String port;
    private HTTPServer streamer = null;
    private Thread streamerThread;
    private OrientationEventListener orientationEventListener;
    /**
     * Display orientation in degrees from CameraUtil; it is applied to the preview display, used
     * to rotate each frame and sent as the angle in DeviceCameraStarted.
     */
    private int orientation = 0;
    private int cameraId = 0;
    private int cameraCount = 1;
    private boolean frontCam = false;
    /**
     * JPEG quality from 0 to 100 for getByteArray, set from the configured quality level in
     * initCamera.
     */
    private int quality = 100;
    private SurfaceHolder previewHolder;
    private Camera camera;
    private SurfaceView surfaceView;
    private int previewWidth;
    private int previewHeight;
    /**
     * True only after startPreview succeeded and until onPause releases the camera; the server
     * reads it through isReady.
     */
    private boolean inPreview = false;

    /**
     * Latest processed preview frame, replaced on every frame; null before the first frame and
     * after onPause.
     */
    private YuvImage lastYuvImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_camera);

        // Reacts only when the display rotation changes, not on each sensor angle, so the camera
        // orientation is recomputed once per turn of the device.
        orientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {

            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation == ORIENTATION_UNKNOWN)
                    return;
                Display display = getWindowManager().getDefaultDisplay();
                int rotation = display.getRotation();
                try {
                    if (rotation != lastRotation)
                        changeCameraOrientation();
                    lastRotation = rotation;
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        };

        canDetectOrientation = orientationEventListener.canDetectOrientation();
        if (canDetectOrientation) {
            orientationEventListener.enable();
        }

        initControls();

        // Host and port must be known before onResume, since initCamera sends them to the service
        // and startServer parses the port.
        initHost();

        int amount = CameraUtil.getCamerasCount(this);
        cameraInitialized = (amount > 0);
    }



    private void hideSystemUI() {
        View clickArea = findViewById(R.id.blackClickArea);
        // Immersive flags go on the click area view; screenHidden records the state so onResume
        // can hide the system bars again.
        int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE;
        clickArea.setSystemUiVisibility(uiOptions);
        screenHidden = true;
    }

    // to show hidden navigation bar call
    private void showSystemUI() {
        View clickArea = findViewById(R.id.blackClickArea);
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        clickArea.setSystemUiVisibility(uiOptions);
        screenHidden = false;
    }

    private void initControls() {
        View settingsButton = findViewById(R.id.settingsBtn);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves fullscreen before opening settings; onResume reverses these flags when
                // the camera screen comes back.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                Intent i = new Intent(HttpCameraActivity.this, CameraSettingsActivity.class);
                startActivity(i);
                finish();
            }
        });

        View backButton = findViewById(R.id.backBtn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(HttpCameraActivity.this, MainActivity.class);
                startActivity(i);
                finish();
            }
        });

        final View blackScreen = findViewById(R.id.blackScreen);
        // Swallows every touch while the black overlay is visible and lets touches through when it
        // is hidden.
        blackScreen.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent ev) {
                return v.getVisibility() == View.VISIBLE;
            }
        });

        // Two clicks less than 300 ms apart toggle the black overlay, with the state kept in the
        // view's tag; clicks at 1000 and 1250 ms toggle, and since lastClickTime moves on each
        // click, a third at 1400 ms toggles again.
        findViewById(R.id.blackClickArea).setOnClickListener(new View.OnClickListener(){
            private static final long DOUBLE_CLICK_TIME_DELTA = 300;//milliseconds
            long lastClickTime = 0;
            @Override
            public void onClick(View v){
                long clickTime = System.currentTimeMillis();
                if (clickTime - lastClickTime < DOUBLE_CLICK_TIME_DELTA){
                    if (Boolean.TRUE.equals(v.getTag())) {
                        v.setTag(Boolean.FALSE);
                        blackScreen.setVisibility(View.GONE);
                        showSystemUI();
                    } else {
                        v.setTag(Boolean.TRUE);
                        blackScreen.setVisibility(View.VISIBLE);
                        hideSystemUI();
                    }
                }
                lastClickTime = clickTime;
            }
        });

    }

    /**
     * Spins until the server reports it has terminated before interrupting its thread, then clears
     * both references so startServer can create a new server on the next surfaceCreated.
     */
    private void stopServer() {
        if (streamer != null) {
            streamer.stop();
            while (!streamer.isTerminated()) { }
        }
        if (streamerThread != null) {
            streamerThread.interrupt();
        }

        streamer = null;
        streamerThread = null;
    }

    @Override
    protected void onDestroy() {
        // Shutdown steps are each guarded so one failure does not skip releasing the camera or
        // stopping the server; the server is stopped here without waiting for it to end.
        try {
            orientationEventListener.disable();
        } catch (Exception e) {
        }
        if (camera != null) {
            try {
                camera.stopPreview();
            } catch (Exception e) {
            }
            try {
                camera.release();
            } finally {
                camera = null;
            }
        }
        if (streamer != null) {
            try {
                streamer.stop();
            } catch (Exception e) {
            }
        }
        super.onDestroy();
    }


    @Override
    public void onResume() {
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN
                );
        // Called before super.onResume; the camera and surface are rebuilt on every resume because
        // onPause released them.
        initCamera();
        if (screenHidden) {
            hideSystemUI();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        // Stopping the server first means no request is served from a camera that is about to be
        // released.
        stopServer();
        // A camera whose preview never started is released as well.
        if (inPreview || camera != null) {
            if(camera != null) {
                try {
                    camera.stopPreview();
                    // The preview callback is removed before release so no frame reaches
                    // onPreviewFrame after the camera is gone.
                    camera.setPreviewCallback(null);
                    camera.release();
                    camera = null;
                    inPreview = false;
                    lastYuvImage = null;
                } catch(Exception e){
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }
        super.onPause();
    }

    private void initHost() {
        host = HttpUtil.getCameraServerIPAddress(true);
        port = HttpUtil.getCameraServerPort(this);
    }

    /**
     * Front-camera frames swap 90 and 270 degrees, so with orientation 90 the frame is rotated 270
     * and flipped horizontally; a single camera on a device with a front camera is treated as
     * front-facing too.
     */
    Camera.PreviewCallback cameraPreviewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            try {
                int realOrientation = orientation;
                if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT || (cameraCount == 1 && frontCam)) {
                    if (orientation == 90) {
                        realOrientation = 270;
                    } else if (orientation == 270) {
                        realOrientation = 90;
                    } else {
                        realOrientation = orientation;
                    }
                }
                boolean flipHor = cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT
                        || (cameraCount == 1 && frontCam);
                lastYuvImage = BitmapUtil.createFromNV21(data, previewWidth, previewHeight, realOrientation, flipHor
                );
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
                // If the frame cannot be processed, the raw NV21 frame is kept unrotated so the
                // server still has an image.
                lastYuvImage = new YuvImage(data, ImageFormat.NV21, previewWidth, previewHeight, null);
            }
        }
    };

    SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // The server starts only after the surface exists and a camera is open; if initCamera
            // failed to open one, no server is started.
            if(camera != null){
                try {
                    camera.setPreviewDisplay(previewHolder);
                } catch (Throwable t) {
                    Log.e(TAG, "error in creating preview)", t);
                    Toast.makeText(HttpCameraActivity.this, t.getMessage(), Toast.LENGTH_LONG).show();
                }
                startServer();
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.d(TAG, "Surface destroyed");
        }
    };

    private void doFocus() {
        if (camera != null) {
            // The Handler binds to the calling thread's looper, here the main thread; autoFocus is
            // requested one second later, with its result and any exception ignored.
            new Handler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            camera.autoFocus(new Camera.AutoFocusCallback() {
                                @Override
                                public void onAutoFocus(boolean b, Camera camera) {

                            }
                        });
                        } catch (Exception e) {
                        }
                    }
                }
                ,
                1000
            );

        }
    }

    /**
     * Recomputes the display orientation for the configured camera, tells the service through
     * CameraRotate (always sending angle 0 with host and port), then asks for focus again.
     */
    private void changeCameraOrientation() {
        if (camera != null) {
            CameraDeviceConfig cameraDeviceConfig = CameraUtil.getCamera(this);
            orientation = CameraUtil.getCameraDisplayOrientation(this, cameraDeviceConfig.getCameraId());
            camera.setDisplayOrientation(orientation);

            HttpAsynkTask task = new HttpAsynkTask(this,
                    new HttpAsynkTask.ResultHandler() {
                        @Override
                        public void processResult(JSONObject result) throws Exception {

                        }
                    }, new HttpAsynkTask.ErrorHandler(this) {
                @Override
                public void processError(String error) {

                }
            }, HttpAsynkTask.GET);

            task.executeTask(HttpUtil.getUrlWithKey(this,
                    "/NEC.Identity.NeoFace.Mobile.Service/CameraRotate")
                    + "&ipAddress=" + host
                    + "&port=" + port
                    + "&angle=" + 0);
            doFocus();
        }
    }

    /**
     * Replaces any previous preview view with a new SurfaceView whose callback later starts the
     * server, then opens and configures the camera and reports the start to the service.
     */
    private void initCamera() {
        if (!cameraInitialized) return;
        // create a SurfaceView for the camera preview
        surfaceView = new SurfaceView(this, null);
        ViewGroup.LayoutParams svParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        surfaceView.setLayoutParams(svParams);
        LinearLayout surfaceContainer = (LinearLayout) findViewById(R.id.surfaceContainer);
        surfaceContainer.removeAllViews();
        surfaceContainer.addView(surfaceView);
        previewHolder = surfaceView.getHolder();
        previewHolder.addCallback(surfaceCallback);

        CameraDeviceConfig cameraDeviceConfig = CameraUtil.getCamera(this);//camera device config
        cameraId = cameraDeviceConfig.getCameraId();
        cameraCount = CameraUtil.getCamerasCount(this);
        frontCam = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
        // Maps the configured quality to a JPEG value: medium gives 60, low gives 40 and anything
        // else 100.
        int qualityId = CameraUtil.getQuality(cameraDeviceConfig);
        quality = 100;
        if (qualityId == R.id.medium) {
            quality = 60;
        } else if (qualityId == R.id.low){
            quality = 40;
        }
        if(camera != null){
            try{
                camera.stopPreview();
                camera.release();
                camera  = null;
                Log.e(TAG, "Camera released after previous run");
            } catch(Exception ex){
                Log.e(TAG, "Failed to clear camera", ex);
            }
        }
        // If the camera cannot be opened or oriented the method returns early, so no preview
        // starts, inPreview stays false and DeviceCameraStarted is not sent.
        try {
            camera = CameraUtil.openCamera(this);
            camera.setPreviewCallback(cameraPreviewCallback);
            changeCameraOrientation();
        } catch (Exception e) {
            return;
        }


        Camera.Parameters parameters = camera.getParameters();
        try{
            Size size = cameraDeviceConfig.getSelectedSize();
            List<String> focusModes = parameters.getSupportedFocusModes();
            // Continuous-picture focus is preferred over continuous-video; with neither supported,
            // the focus mode is left unchanged.
            String mode = "";
            String CAF_PICTURE = "continuous-picture";
            String CAF_VIDEO = "continuous-video";
            if(focusModes.contains(CAF_PICTURE)){
                mode = CAF_PICTURE;
            } else if(focusModes.contains(CAF_VIDEO)){
                mode = CAF_VIDEO;
            }
            if(!mode.equals("")){
                parameters.setFocusMode(mode);
            }
            // The preview size comes from the saved configuration, and the same width and height
            // are used to read each NV21 frame.
            previewWidth = size.getWidth();
            previewHeight = size.getHeight();

            parameters.setPreviewSize(previewWidth, previewHeight);
            CameraUtil.startContinuousAutoFocus(parameters);
            camera.setParameters(parameters);
            camera.startPreview();
            inPreview = true;
            doFocus();
        } catch(Exception ex){
            // A failure while configuring or starting the preview is only logged;
            // DeviceCameraStarted is still sent below.
            Log.e(TAG, ex.getMessage(), ex);
        }

        HttpAsynkTask taskDeviceCameraStarted = new HttpAsynkTask(this,
                new HttpAsynkTask.ResultHandler() {
                    @Override
                    public void processResult(JSONObject result) throws Exception {

                    }
                }, new HttpAsynkTask.ErrorHandler(this) {
            @Override
            public void processError(String error) {

            }
        }, HttpAsynkTask.GET);

        // Reports that the camera has started, with this device's host, port and current
        // orientation angle.
        taskDeviceCameraStarted.executeTask(HttpUtil.getUrlWithKey(this,
                "/NEC.Identity.NeoFace.Mobile.Service/DeviceCameraStarted")
                + "&ipAddress=" + host
                + "&port=" + port
                + "&angle=" + orientation);
    }

    private void startServer() {
        try {
            // The null check allows only one server at a time; if construction throws IOException,
            // streamer stays null and the next surfaceCreated tries again.
            if (streamer == null) {
                streamer = new HTTPServer(this, Integer.parseInt(port), this);
                streamerThread = new Thread(streamer);
                streamerThread.start();
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }


    @Override
    public byte[] getStandByImage() {
        // Raw image bytes handed to the server as they are stored in the resources; the same holds
        // for getFinalImage.
        InputStream is = getResources().openRawResource(R.raw.camera_standby);

        return getImageAsByteArray(is);
    }

    @Override
    public byte[] getFinalImage() {
        InputStream is = getResources().openRawResource(R.raw.camera_final);

        return getImageAsByteArray(is);
    }

    /**
     * Reads the number of bytes the stream reports as available in a single read, copies them
     * through a ByteArrayOutputStream and closes the stream; returns null if reading throws
     * IOException.
     */
    private byte[] getImageAsByteArray(InputStream is) {
        byte[] buffer = null;
        try {
            buffer = new byte[is.available()];
            is.read(buffer);
            ByteArrayOutputStream ostream = new ByteArrayOutputStream();
            ostream.write(buffer);
            buffer = ostream.toByteArray();
            ostream.close();
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
            buffer = null;
        }

        return buffer;
    }

    @Override
    public boolean isReady()
    {
        // The server can check this before asking for frames, since it is false until the preview
        // has started.
        return inPreview;
    }


    @Override
    public byte[] getByteArray() {
        // Returns null until the first preview frame arrives; otherwise compresses the whole
        // latest frame to JPEG at the chosen quality.
        if (lastYuvImage == null) return null;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        Rect rect = new Rect(0, 0, lastYuvImage.getWidth(), lastYuvImage.getHeight());
        lastYuvImage.compressToJpeg(rect, quality, stream);

        byte[] result = null;
        try {
            result = stream.toByteArray();
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }
}

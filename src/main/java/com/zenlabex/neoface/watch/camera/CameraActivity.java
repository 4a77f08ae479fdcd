/*
 * Turns the device camera into a full-screen live source that an RTSP server streams, and reports
 * the camera state to a backend service. onCreate starts an orientation listener, wires the
 * buttons and reads the host and port. Each onResume calls initCamera, which opens and configures
 * the camera, stores the stream settings on the shared SessionBuilder and sends
 * DeviceCameraStarted. Once the preview surface exists, surfaceCreated attaches the camera and
 * starts the server. onPause stops the server, and the server's stop listener releases the camera
 * and may open the settings screen. The camera and necRtspServer fields are shared between these
 * callbacks, and null means "not open" and "not running".
 */
package com.zenlabex.neoface.watch.camera;

import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zenlabex.neoface.watch.FontActivity;
import com.zenlabex.neoface.watch.MainActivity;
import com.zenlabex.neoface.watch.R;
import com.zenlabex.neoface.watch.dto.camera.CameraDeviceConfig;
import com.zenlabex.neoface.watch.dto.camera.Size;
import com.zenlabex.neoface.watch.util.CameraUtil;
import com.zenlabex.neoface.watch.util.network.HttpAsynkTask;
import com.zenlabex.neoface.watch.util.network.HttpUtil;

import net.majorkernelpanic.streaming.SessionBuilder;
import net.majorkernelpanic.streaming.gl.SurfaceView;
import net.majorkernelpanic.streaming.video.VideoQuality;

import org.json.JSONObject;

public class CameraActivity extends FontActivity {

    final private static String TAG = "CameraVideoActivity";

    private NecRtspServer necRtspServer;
    private SurfaceHolder previewHolder;

    private Camera camera;
    private SurfaceView surfaceView;
    /**
     * Overwritten in onCreate with whether the device has any camera; initCamera does nothing when
     * it is false.
     */
    private boolean cameraInitialized = true;
    private OrientationEventListener orientationEventListener;
    /**
     * Remembers black-screen mode so that onResume can hide the system bars again after they came
     * back.
     */
    private boolean screenHidden = false;
    private String host;
    private String port;
    /**
     * Set by the settings button and read and then cleared by the server stop listener, which
     * decides whether to leave for the settings screen.
     */
    private boolean startSettings = false;
    /**
     * Display.getRotation only returns 0 to 3, so this start value makes the first known sensor
     * reading call changeCameraOrientation.
     */
    private int lastRotation = -100;
    /**
     * When false, onConfigurationChanged re-orients the camera instead of the sensor listener.
     */
    private boolean canDetectOrientation = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_camera);

        orientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                // The sensor reports unknown when the device lies flat, and such readings are
                // skipped.
                if (orientation == ORIENTATION_UNKNOWN){
                    return;
                }

                // The display rotation is compared rather than the raw sensor angle, so the camera
                // is only re-oriented when the screen actually turns by a quarter step.
                final int rotation = getWindowManager().getDefaultDisplay().getRotation();
                try {
                    if (rotation != lastRotation) {
                        changeCameraOrientation();
                    }
                    // Skipped when changeCameraOrientation throws, so the next sensor event tries
                    // the change again.
                    lastRotation = rotation;
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
            }

        };
        canDetectOrientation = orientationEventListener.canDetectOrientation();
        if (canDetectOrientation) orientationEventListener.enable();

        initControls();
        initHost();

        int numberCameras = CameraUtil.getCamerasCount(this);
        cameraInitialized = (numberCameras > 0);
    }

    private void initHost() {
        // host and port are later sent in the query of both backend calls, DeviceCameraStarted and
        // CameraRotate.
        host = HttpUtil.getCameraServerIPAddress(true);
        port = HttpUtil.getCameraServerPort(this);
    }

    /**
     * The flags are set on the click area view, and IMMERSIVE keeps the bars hidden until the user
     * swipes them back.
     */
    private void hideSystemUI() {
        final View clickArea = findViewById(R.id.blackClickArea);
        clickArea
                .setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                // Hide navigation bar
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                // Hide status bar
                                | View.SYSTEM_UI_FLAG_IMMERSIVE
                                // Make the activity appear in fullscreen
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                // Lay out as if the navigation bar were hidden
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                // The layout of the activity will not change when the navbars appear/disappear.
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN               // when status bar hidden

                );
        screenHidden = true;
    }

    /**
     * Only the layout flags are kept, so the content does not move when the bars reappear.
     */
    private void showSystemUI() {
        final View clickArea = findViewById(R.id.blackClickArea);
        clickArea
                .setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                // The layout of the activity will not change when the navbars appear/disappear.
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                // Lay out as if the navigation bar were hidden
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN               // when status bar hidden
                );
        screenHidden = false;
    }

    /**
     * Runs on every resume because the camera is released on pause. If opening the camera fails it
     * returns silently, and on any configuration error the camera is released. The backend is only
     * told the camera started when every step succeeded.
     */
    private void initCamera() {

        if (cameraInitialized) {

            surfaceView= new SurfaceView(this, null);
            surfaceView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            final LinearLayout surfaceContainer = (LinearLayout) findViewById(R.id.surfaceContainer);
            // A new SurfaceView is made on every resume, so the old one is removed to avoid
            // stacking surfaces.
            surfaceContainer.removeAllViews();
            surfaceContainer.addView(surfaceView);
            previewHolder = surfaceView.getHolder();
            // The camera cannot draw until the surface exists, so the preview is attached and the
            // server started from surfaceCallback, not here.
            previewHolder.addCallback(surfaceCallback);

            CameraDeviceConfig configuredCamera = CameraUtil.getCamera(this);
            final Integer cameraId = configuredCamera.getCameraId();
            // One angle is used for the display orientation, the stream's preview orientation and
            // the backend report, so all three agree.
            final int angle = CameraUtil.getCameraDisplayOrientation(this, cameraId);
            Log.d(TAG, "Camera orientation: " + angle);

            if (camera != null) { // handle camera, that was not released on last activity on pause
                try {
                    camera.stopPreview();
                    camera.release();
                    camera = null;
                    Log.e(TAG, "Camera released after previous run");
                }catch (Exception e) {
                    Log.e(TAG, "Failed to clear camera", e);
                }
            }


            try {
                // If openCamera throws, camera stays null and surfaceCreated will not start a
                // server.
                camera = CameraUtil.openCamera(this);
                camera.setDisplayOrientation(angle);

            } catch (Exception e) {
                return;
            }

            Camera.Parameters parameters = camera.getParameters();
            final Integer bitRate = configuredCamera.getSelectedBitRate();

            try {

                Size size = configuredCamera.getSelectedSize();

                // Picks the supported resolution closest to the configured size, frame rate and
                // bit rate, so an unsupported saved choice still yields a usable quality.
                VideoQuality videoQuality = VideoQuality.determineClosestSupportedResolution(parameters, new VideoQuality(size.getWidth(), size.getHeight(), configuredCamera.getFrameRate(), bitRate.intValue()));
                CameraUtil.startContinuousAutoFocus(parameters);
                // Tells the camera that it is used for video recording.
                parameters.setRecordingHint(true);
                camera.setParameters(parameters);

                // The stream settings are stored on the shared SessionBuilder, so the server
                // started later can build its video session from them.
                SessionBuilder.getInstance().setSurfaceView(surfaceView)
                        .setContext(getApplicationContext())
                        .setAudioEncoder(SessionBuilder.AUDIO_NONE)
                        .setVideoEncoder(SessionBuilder.VIDEO_H264)
                        .setPreviewOrientation(angle)
                        .setVideoQuality(videoQuality)
                        .setSuggestedCamera(camera)
                        .setCamera(cameraId);

                camera.startPreview();
                doFocus();

            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                // An unconfigured camera is released: no backend notification, and with camera
                // null, surfaceCreated will not start the server.
                camera.release();
                camera = null;
                return;
            }

            // communicate the new values to the device back end service
            new HttpAsynkTask(this, new HttpAsynkTask.ResultHandler() {
                // Both handlers are empty, so the DeviceCameraStarted GET is fire-and-forget: its
                // reply is ignored, and its errors do not reach the base ErrorHandler. The
                // parameters are appended with "&", after the query that getUrlWithKey returns.
                @Override
                public void processResult(JSONObject jsonObject) throws Exception {

                }
            }, new HttpAsynkTask.ErrorHandler(this) {
                @Override
                public void processError(String message) {

                }
            },
                    HttpAsynkTask.GET).executeTask(
                    HttpUtil.getUrlWithKey(this, "/NEC.Identity.NeoFace.Mobile.Service/DeviceCameraStarted")
                            + "&ipAddress=" + host
                            + "&port=" + port
                            + "&angle=" + angle);
        }
    }

    private void initControls() {

        findViewById(R.id.settingsBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The server stop listener reads this flag and then opens the settings screen. If
                // no server is running, the settings screen is opened here.
                startSettings = true;
                if (necRtspServer == null) {
                    startActivity(new Intent(CameraActivity.this, CameraSettingsActivity.class));
                    finish();
                }
                // Does nothing when no server is running, the case already handled just above.
                stopServer();

            }
        });

        // finish() closes the camera screen, so onPause and onDestroy release the camera before
        // MainActivity shows.
        findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CameraActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });

        // Double-tapping the click area toggles a black cover over the preview and hides or shows
        // the system bars along with it.
        findViewById(R.id.blackClickArea).setOnClickListener(new View.OnClickListener() {

            // Two taps count as a double tap when they come less than 300 ms apart: taps at 1000
            // and 1250 ms toggle, and taps at 1000 and 1400 ms do not.
            private static final long DOUBLE_CLICK_TIME_DELTA = 300;//milliseconds

            // Starting at 0 makes the gap before the first tap huge, so a single first tap never
            // toggles.
            long lastClickTime = 0;
            View blackScreen = findViewById(R.id.blackScreen);

            @Override
            public void onClick(View v) {
                long clickTime = System.currentTimeMillis();

                if (clickTime - lastClickTime < DOUBLE_CLICK_TIME_DELTA){ // check duration between clicks
                    // The hidden state lives in the view's tag, and a null tag counts as not
                    // hidden.
                    if (Boolean.TRUE.equals(v.getTag())){
                        v.setTag(Boolean.FALSE);
                        blackScreen.setVisibility(View.GONE);
                        showSystemUI();
                    } else {
                        v.setTag(Boolean.TRUE);
                        blackScreen.setVisibility(View.VISIBLE);
                        hideSystemUI();
                    }
                }

                // Updated on every tap, so three quick taps toggle twice, once on the second tap
                // and once on the third.
                lastClickTime = clickTime;
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Disabling is wrapped so that a failure there cannot stop the camera release below.
        try {
            orientationEventListener.disable();
        } catch (Exception ignore) {
        }

        if (camera != null) {
            try {
                camera.stopPreview();
            } catch (Exception ignore) {
            }

            // The finally clears the field even if release throws.
            try {
                camera.release();

            } finally {
                camera = null;
            }
        }

        super.onDestroy();
    }

    /**
     * Created when the activity is constructed and added to each new SurfaceView's holder in
     * initCamera.
     */
    SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {

            // camera is null here when opening or configuring failed in initCamera, and then no
            // server is started.
            if (null != camera) {
                try {
                    camera.setPreviewDisplay(previewHolder);
                } catch (Throwable t) {
                    Log.e(TAG, "error in creating preview)", t);
                    Toast.makeText(CameraActivity.this, t.getMessage(), Toast.LENGTH_LONG).show();
                }

                // Runs after the try, whether or not the preview display was attached.
                startServer();
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // Nothing
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Nothing is released here, because onPause and the server stop listener handle the
            // camera.
            Log.d(TAG, "Surface destroyed");
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        initCamera();

        // initCamera rebuilds the surface, so the black-screen mode is applied again afterwards.
        if (screenHidden){
            hideSystemUI();
        }
    }

    @Override
    public void onPause() {
        // The server's stop listener releases the camera once the server stops; with no server
        // it is released here, and onResume opens it again.
        if (necRtspServer == null && camera != null) {
            camera.release();
            camera = null;
        }
        stopServer();
        super.onPause();
    }

    // ---------------- NECRTSP methods

    private void stopServer() {
        // A null server means none is running, and then nothing is stopped.
        if (necRtspServer != null) {
            necRtspServer.onDestroy();
        }
    }

    /**
     * Asks for a single autofocus one second after the preview starts or turns. The Handler posts
     * to the looper of the calling thread, and camera is read when the delay ends, so any
     * exception, including one from a camera released meanwhile, is ignored.
     */
    private void doFocus() {
        if (camera != null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        camera.autoFocus(new Camera.AutoFocusCallback() {
                            @Override
                            public void onAutoFocus(boolean b, Camera camera) {

                            }
                        });
                    } catch (Exception ignore) {
                    }
                }
            }, 1000);

        }
    }

    /**
     * A new server is made on every surfaceCreated. Its stop listener stops and releases the
     * camera and clears both fields, so the next onResume starts from a clean state. The settings
     * screen is opened only when a camera exists and startSettings was set, and the flag is
     * cleared either way.
     */
    private void startServer() {
        necRtspServer = new NecRtspServer(CameraActivity.this);
        necRtspServer.setStopListener(new NecRtspServer.OnServerStopListener() {
            @Override
            public void serverStopped() {
                if (camera != null) {
                    try {
                        camera.stopPreview();

                        camera.release();
                        Log.d(TAG, "Camera released on server stopped listener");
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
                camera = null;
                necRtspServer = null;

                if (CameraUtil.getCamerasCount(CameraActivity.this) != 0 && startSettings) {
                    // The window leaves full-screen mode before the settings screen starts.
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

                    Intent intent = new Intent(CameraActivity.this, CameraSettingsActivity.class);
                    startActivity(intent);
                    finish();
                }
                startSettings = false;
            }
        });
        necRtspServer.onCreate();
    }


    // ------------------ rotation

    private void changeCameraOrientation() {
        if (camera != null) {
            final CameraDeviceConfig configuredCamera = CameraUtil.getCamera(CameraActivity.this);
            final int angle = CameraUtil.getCameraDisplayOrientation(CameraActivity.this, configuredCamera.getCameraId());
            camera.setDisplayOrientation(angle);
            new HttpAsynkTask(this, new HttpAsynkTask.ResultHandler() {
                @Override
                public void processResult(JSONObject jsonObject) throws Exception {

                }
            }, new HttpAsynkTask.ErrorHandler(this) {
                @Override
                public void processError(String message) {

                }
            },
                    HttpAsynkTask.GET
            ).executeTask(HttpUtil.getUrlWithKey(this, "/NEC.Identity.NeoFace.Mobile.Service/CameraRotate")
                            + "&ipAddress=" + host
                            + "&port=" + port
                            + "&angle=" + angle
            );
            Log.d(TAG, "Camera orientation: " + angle);
            doFocus();
        }
    }

    /**
     * Fallback for devices whose sensor cannot report orientation. Where the sensor listener is
     * enabled, this method calls nothing and the listener does the work.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ||
                newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ||
                newConfig.orientation == Configuration.ORIENTATION_UNDEFINED) {
            if (!canDetectOrientation) {
                try {
                    changeCameraOrientation();
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        }
    }
}

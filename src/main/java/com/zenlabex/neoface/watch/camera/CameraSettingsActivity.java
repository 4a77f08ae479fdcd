/*
 * Builds the settings screen from stored per-camera JSON configs and flags, keeps at most one
 * front and one rear config, and on apply writes the edited config back. The field selectedCamera
 * is the shared state: initCameras sets it, the camera radio listener switches it, showCamera
 * fills the resolution spinner and quality group from it, and apply reads those widgets back into
 * it. Spinner positions follow the order of config.getSizes(), which apply relies on to map a
 * position back to a size. When no config is found the camera part is hidden and apply saves only
 * protocol and port.
 */
package com.zenlabex.neoface.watch.camera;

import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenlabex.neoface.watch.FontActivity;
import com.zenlabex.neoface.watch.R;
import com.zenlabex.neoface.watch.camera.http.HttpCameraActivity;
import com.zenlabex.neoface.watch.dto.camera.CameraDeviceConfig;
import com.zenlabex.neoface.watch.dto.camera.Size;
import com.zenlabex.neoface.watch.util.CameraUtil;
import com.zenlabex.neoface.watch.util.NotificationUtils;
import com.zenlabex.neoface.watch.util.network.HttpUtil;
import com.zenlabex.neoface.watch.util.preference.PreferenceUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Chooses the camera, its resolution and quality, the streaming protocol and the port. Apply stores
 * them in the default preferences, where CameraUtil and HttpUtil read them, and opens the camera.
 */
public class CameraSettingsActivity extends FontActivity {
    private static final String TAG = "CameraSettingsActivity";

    private CameraDeviceConfig frontCamera;
    private CameraDeviceConfig rearCamera;
    /**
     * The config the screen shows and apply edits; it is set to the same object as frontCamera or
     * rearCamera, never to a copy.
     */
    private CameraDeviceConfig selectedCamera;

    private RadioGroup cameraSelection;
    private Spinner resolutions;
    private RadioGroup quality;
    private RadioGroup serverProtocol;
    private EditText portTxt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_settings);

        SharedPreferences preferences = PreferenceUtil.getPreferences(this, false);
        cameraSelection = (RadioGroup) findViewById(R.id.cameraSelection);
        resolutions = (Spinner) findViewById(R.id.resolutions);
        quality = (RadioGroup) findViewById(R.id.quality);
        serverProtocol = (RadioGroup) findViewById(R.id.serverProtocol);
        portTxt = (EditText) findViewById(R.id.portTxt);

        String port = HttpUtil.getCameraServerPort(this);
        portTxt.setText(port);
        ((TextView) findViewById(R.id.hostTxt)).setText(HttpUtil.getCameraServerIPAddress(true) + ":" + port);
        // RTSP is checked unless CAMERA_HTTP was stored as true.
        serverProtocol.check(preferences.getBoolean("CAMERA_HTTP", false) ? R.id.httpServer : R.id.rtspServer);

        // Must run before the visibility and check calls below, which read the three config fields
        // it sets.
        initCameras(preferences);
        findViewById(R.id.front).setVisibility(frontCamera != null ? View.VISIBLE : View.GONE);
        findViewById(R.id.rear).setVisibility(rearCamera != null ? View.VISIBLE : View.GONE);
        if (selectedCamera == null) {
            findViewById(R.id.cameraContainer).setVisibility(View.GONE);
        } else {
            // Checked before the listener is attached further down, so the listener does not fire
            // here and showCamera is called directly.
            cameraSelection.check(selectedCamera == frontCamera ? R.id.front : R.id.rear);
            showCamera(selectedCamera);
        }
        cameraSelection.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any id other than front picks the rear config.
                selectedCamera = checkedId == R.id.front ? frontCamera : rearCamera;
                showCamera(selectedCamera);
            }
        });

        findViewById(R.id.applyBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                apply();
            }
        });
    }

    /**
     * Reads the configs CameraUtil.init stored; per facing the first camera is offered, unless the
     * stored selection has that facing.
     */
    private void initCameras(SharedPreferences preferences) {
        // -1 when nothing was stored; no camera id matches it, so the first config of each facing
        // wins.
        int selection = preferences.getInt("CAMERA_SELECTION", -1);
        int count = CameraUtil.getCamerasCount(this);
        for (int i = 0; i < count; i++) {
            // Keys are CAMERA_SELECTION plus the index; missing keys are skipped and unreadable
            // JSON is logged and skipped.
            String json = preferences.getString("CAMERA_SELECTION" + i, null);
            if (json == null) continue;
            CameraDeviceConfig config;
            try {
                config = new CameraDeviceConfig(json);
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage(), e);
                continue;
            }
            Camera.CameraInfo info = new Camera.CameraInfo();
            // Facing is looked up from the camera id stored in the config, not from the loop
            // index.
            Camera.getCameraInfo(config.getCameraId(), info);
            boolean selected = config.getCameraId() == selection;
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // Front configs with ids 1 and 3 and a stored selection of 3: id 1 is taken first,
                // then id 3 replaces it because it is selected.
                if (frontCamera == null || selected) frontCamera = config;
            } else {
                if (rearCamera == null || selected) rearCamera = config;
            }
            // Starts as the first valid config of any facing and is replaced only by the stored
            // selection.
            if (selectedCamera == null || selected) selectedCamera = config;
        }
    }

    private void showCamera(CameraDeviceConfig config) {
        List<String> labels = new ArrayList<String>();
        for (Size size : config.getSizes()) {
            // Labels are added in the same order as the sizes, so spinner position i is
            // getSizes().get(i).
            labels.add(size.getWidth() + "x" + size.getHeight());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        resolutions.setAdapter(adapter);
        // When the stored size is not in the list, indexOf gives -1 and the spinner keeps its
        // default position.
        int index = config.getSizes().indexOf(config.getSelectedSize());
        if (index >= 0) {
            resolutions.setSelection(index);
        }
        quality.check(CameraUtil.getQuality(config));
    }

    private void apply() {
        int port;
        try {
            // Empty or non-numeric text becomes 0, which fails the range check below and shows the
            // error.
            port = Integer.parseInt(portTxt.getText().toString().trim());
        } catch (NumberFormatException e) {
            port = 0;
        }
        // The port must be in the TCP range 1 to 65535; on error nothing is saved and the screen
        // stays open.
        if (port < 1 || port > 65535) {
            NotificationUtils.createErrorDialog(this, R.string.incorrect_port);
            return;
        }

        boolean http = serverProtocol.getCheckedRadioButtonId() == R.id.httpServer;
        SharedPreferences.Editor editor = PreferenceUtil.getPreferences(this, false).edit();
        if (selectedCamera != null) {
            // -1 when the spinner has no selected item, which keeps the size already in the
            // config.
            int position = resolutions.getSelectedItemPosition();
            if (position >= 0) {
                selectedCamera.setSelectedSize(selectedCamera.getSizes().get(position));
            }
            int qualityId = quality.getCheckedRadioButtonId();
            // Any checked id other than medium or low, including none, stores the high bit rate.
            if (qualityId == R.id.medium) {
                selectedCamera.setSelectedBitRate(selectedCamera.getMediumBitrate());
            } else if (qualityId == R.id.low) {
                selectedCamera.setSelectedBitRate(selectedCamera.getLowBitrate());
            } else {
                selectedCamera.setSelectedBitRate(selectedCamera.getHighBitrate());
            }
            // Stores the config JSON under its camera id and marks that id as the selection
            // initCameras favours next time.
            editor.putString("CAMERA_SELECTION" + selectedCamera.getCameraId(), selectedCamera.toString());
            editor.putInt("CAMERA_SELECTION", selectedCamera.getCameraId());
        }
        // The port is stored under rtsp_port for both protocols; commit writes synchronously, so
        // the activity started below reads the new values.
        editor.putBoolean("CAMERA_HTTP", http)
                .putString("rtsp_port", String.valueOf(port))
                .putBoolean("CAMERA_FIRST", false)
                .commit();

        // The chosen protocol decides which camera screen opens, and this screen finishes so Back
        // does not return to it.
        startActivity(new Intent(this, http ? HttpCameraActivity.class : CameraActivity.class));
        finish();
    }
}

/*
 * Holds a camera's recording settings in the JSON object that AbstractEntity keeps, and reads and
 * writes each setting as a key in that object. The supported sizes are kept twice: once as the
 * SIZES array in the JSON, and once as a Java list. The constructor parses that array into the
 * list. setSizes writes a list back into the JSON, and toString calls it before delegating to the
 * parent, so changes made to the list appear in the output.
 */
package com.zenlabex.neoface.watch.dto.camera;

import android.util.Log;

import com.zenlabex.neoface.watch.dto.AbstractEntity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class CameraDeviceConfig extends AbstractEntity {
    public static final String SIZES = "SIZES";
    private static final String TAG = "CameraDeviceConfig";
    private static final String SELECTED_SIZE = "SELECTED_SIZE";
    private static final String SELECTED_BITRATE = "SELECTED_BITRATE";
    private static final String FRAME_RATE = "FRAME_RATE";
    private static final String LOW_BITRATE = "LOW_BITRATE";
    private static final String MEDIUM_BITRATE = "MEDIUM_BITRATE";
    private static final String HIGH_BITRATE = "HIGH_BITRATE";
    private static final String CAMERA_ID = "CAMERA_ID";
    private static final String CAMERA_TEXT_ID = "CAMERA_TEXT_ID";
    private List<Size> sizes = new ArrayList<Size>();

    public CameraDeviceConfig() {
    }

    /**
     * The parent parses the JSON first. Each entry of the SIZES array is then read as a string and
     * parsed as a separate Size. getJSONArray throws JSONException when the SIZES key is missing,
     * so the config cannot be built without it.
     */
    public CameraDeviceConfig(String jsonData) throws JSONException {
        super(jsonData);
        JSONArray array = getObject().getJSONArray(SIZES);
        for (int i = 0; i < array.length(); i++) {
            String sizeJson = array.getString(i);
            Size size = new Size(sizeJson);
            sizes.add(size);
        }
    }

    public Size getSelectedSize() {
        // A new Size is parsed from the stored text on every call, so changing the returned object
        // does not change this config.
        return new Size(getObject().optString(SELECTED_SIZE));
    }

    public void setSelectedSize(Size value) {
        // Unlike setSizes, this setter logs a failed put and returns without throwing.
        try {
            getObject().put(SELECTED_SIZE, value);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    public int getSelectedBitRate() {
        // optInt returns 0 when the key is absent or not numeric, and this holds for every int
        // getter here.
        return getObject().optInt(SELECTED_BITRATE);
    }

    public void setSelectedBitRate(int value) {
        put(SELECTED_BITRATE, value);
    }

    public int getLowBitrate() {
        return getObject().optInt(LOW_BITRATE);
    }

    public void setLowBitrate(int value) {
        put(LOW_BITRATE, value);
    }

    public int getMediumBitrate() {
        return getObject().optInt(MEDIUM_BITRATE);
    }

    public void setMediumBitrate(int value) {
        put(MEDIUM_BITRATE, value);
    }

    public int getHighBitrate() {
        return getObject().optInt(HIGH_BITRATE);
    }

    public void setHighBitrate(int value) {
        put(HIGH_BITRATE, value);
    }

    public int getFrameRate() {
        return getObject().optInt(FRAME_RATE);
    }

    public void setFrameRate(int value) {
        put(FRAME_RATE, value);
    }

    public int getCameraId() {
        return getObject().optInt(CAMERA_ID);
    }

    public void setCameraId(int value) {
        put(CAMERA_ID, value);
    }

    /**
     * Returns the live list. Items added or removed here reach the JSON only when setSizes or
     * toString runs next.
     */
    public List<Size> getSizes() {
        return sizes;
    }

    /**
     * Entries are written to the array in the list's order at indexes 0, 1, 2 and so on. A null
     * list writes an empty SIZES array but leaves the field null, so getSizes then returns null.
     */
    public void setSizes(List<Size> sizes) throws JSONException {
        JSONArray array = new JSONArray();
        if (sizes != null) {
            int index = 0;
            for (Size size : sizes) {
                array.put(index++, size);
            }
        }
        getObject().put(SIZES, array);
        this.sizes = sizes;
    }

    @Override
    public String toString() {
        try {
            // Writes the current list back into the JSON so the text the parent builds includes
            // it. A failure is logged and the output is still produced.
            setSizes(getSizes());
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return super.toString();
    }
}

/*
 * One match held as JSON. Scalar values such as timestamps, ids and score are read from and
 * written to the object on each call, giving 0 or an empty string for missing keys. init parses
 * the nested SubjectInfo, Camera and custom field list once. id, saveTime and alreadyShown live
 * only in fields and never reach the JSON, so toString leaves them out. A Match built with the
 * no-argument constructor skips init, so its nested members start null.
 */
package com.zenlabex.neoface.watch.dto;

import com.google.gson.Gson;

import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Match extends AbstractEntity {
    private int id;
    private SubjectInfo subjectInfo;
    private Camera camera;
    private Date saveTime;
    private boolean alreadyShown = false;

    private List<CustomField> customFields;

    public Match() {
    }

    public Match(String content) {
        super(content);
    }

    public Match(JSONObject object) {
        super(object);
    }

    @Override
    protected void init() {
        super.init();
        subjectInfo = new SubjectInfo(getObject().optJSONObject("SubjectInfo"));
        // Unlike SubjectInfo, Camera is built only when its key holds an object and otherwise
        // stays null.
        JSONObject jsonCamera = getObject().optJSONObject("Camera");
        if (jsonCamera != null) {
            camera = new Camera(jsonCamera);
        }
        JSONObject subjectCustomData = getObject().optJSONObject("SubjectCustomData");
        if (subjectCustomData != null) {
            Gson gson = new Gson();
            // The custom data is turned back into text and handed to Gson, which fills a
            // SubjectCustomData whose list becomes customFields; without the key, customFields
            // stays null.
            SubjectCustomData customData = gson.fromJson(subjectCustomData.toString(), SubjectCustomData.class);
            customFields = customData.getCustomFields();
        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public List<CustomField> getCustomFields() {
        return customFields;
    }

    public Date getSaveTime() {
        return saveTime;
    }

    /**
     * Returns null, not the empty string that optString would give, when the key is missing or
     * holds JSON null.
     */
    public String getSourceFileName() {
        boolean hasSourceFileName = getObject().has("SourceFilename") && !getObject().isNull("SourceFilename");
        String ret = null;
        if (hasSourceFileName) {
            try {
                ret = getObject().getString("SourceFilename");
            } catch (JSONException e) {

            }
        }
        return ret;
    }

    public void setSaveTime(Date saveTime) {
        this.saveTime = saveTime;
    }

    /**
     * True when the value is boolean true, or text that optBoolean reads as true, or the number 1;
     * any other value, or no key, gives false.
     */
    public boolean isSecurityAlert() {
        return getObject().optBoolean("SecurityAlert") ||
                getObject().optInt("SecurityAlert", 0) == 1;
    }

    public void setSecurityAlert(boolean securityAlert) {
        put("SecurityAlert", securityAlert);
    }

    public boolean isAlreadyShown() {
        return alreadyShown;
    }

    public void setAlreadyShown(boolean alreadyShown) {
        this.alreadyShown = alreadyShown;
    }

    public long getCaptureTimestamp() {
        return getObject().optLong("CaptureTimestamp");
    }

    public void setCaptureTimestamp(long captureTimestamp) {
        put("CaptureTimestamp", captureTimestamp);
    }

    public String getCapturedFaceId() {
        return getObject().optString("CapturedFaceId");
    }

    public void setCapturedFaceId(String capturedFaceId) {
        put("CapturedFaceId", capturedFaceId);
    }

    public long getEventTimestamp() {
        return getObject().optLong("EventTimestamp");
    }

    public void setEventTimestamp(long eventTimestamp) {
        put("EventTimestamp", eventTimestamp);
    }

    public String getMatchId() {
        return getObject().optString("MatchId");
    }

    public void setMatchId(String matchId) {
        put("MatchId", matchId);
    }

    /**
     * Returned as text, so a numeric score comes back in its JSON string form.
     */
    public String getScore() {
        return getObject().optString("Score");
    }

    public Camera getCamera() {
        return camera;
    }

    public void setCamera(Camera camera) {
        this.camera = camera;
        put("Camera", (camera == null) ? null : camera.toString());
    }

    /**
     * The photo id may come under SubjectPhoto or SubjectPhotoId. The getter prefers SubjectPhoto
     * when present, and the setter writes to that same key, so a later get reads the new value.
     */
    public String getSubjectPhotoId() {
        if (getObject().has("SubjectPhoto")) {
            return getObject().optString("SubjectPhoto");
        } else {
            return getObject().optString("SubjectPhotoId");
        }
    }

    public void setSubjectPhotoId(String subjectPhotoId) {
        if (getObject().has("SubjectPhoto")) {
            put("SubjectPhoto", subjectPhotoId);
        } else {
            put("SubjectPhotoId", subjectPhotoId);
        }
    }

    public SubjectInfo getSubjectInfo() {
        return subjectInfo;
    }

    public void setSubjectInfo(SubjectInfo subjectInfo) {
        this.subjectInfo = subjectInfo;
        put("SubjectInfo", (subjectInfo == null) ? null : subjectInfo.toString());
    }


}

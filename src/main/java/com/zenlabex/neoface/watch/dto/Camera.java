/*
 * Camera entity over JSON. Its name is looked up in the object on each call. init parses the
 * optional SecurityLevel and Location objects once and leaves either null when its key is missing
 * or does not hold an object.
 */
package com.zenlabex.neoface.watch.dto;

import org.json.JSONObject;

public class Camera extends AbstractEntity {
    private SecurityLevel securityLevel;
    private Location location;

    public Camera() {
    }

    public Camera(JSONObject object) {
        super(object);
    }

    public Camera(String content) {
        super(content);
    }

    @Override
    protected void init() {
        super.init();
        JSONObject securityLevelJson = getObject().optJSONObject("SecurityLevel");
        if (securityLevelJson != null) {
            securityLevel = new SecurityLevel(securityLevelJson);
        }
        JSONObject locationJson = getObject().optJSONObject("Location");
        if (locationJson != null) {
            location = new Location(locationJson);
        }
    }

    public String getName() {
        return getObject().optString("CameraName");
    }

    public void setName(String name) {
        put("CameraName", name);
    }

    public SecurityLevel getSecurityLevel() {
        return securityLevel;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
        // Stores the location's JSON text as a string value under Location; null removes the key.
        put("Location", (location == null) ? null : location.toString());
    }
}

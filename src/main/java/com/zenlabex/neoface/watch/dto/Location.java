/*
 * Location entity whose name is read from the Name key on each call, giving an empty string when
 * absent. Its optional SecurityLevel object is parsed once in init and stays null when missing.
 */
package com.zenlabex.neoface.watch.dto;

import org.json.JSONObject;

public class Location extends AbstractEntity {
    private SecurityLevel securityLevel;

    public Location(JSONObject object) {
        super(object);
    }
    public Location(String content) {
        super(content);
    }

    @Override
    protected void init() {
        super.init();
        JSONObject securityLevelJson = getObject().optJSONObject("SecurityLevel");
        if (securityLevelJson != null) {
            securityLevel = new SecurityLevel(securityLevelJson);
        }
    }

    public SecurityLevel getSecurityLevel() {
        return securityLevel;
    }

    public String getName() {
        return getObject().optString("Name");
    }
}

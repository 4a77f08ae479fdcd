/*
 * Read-only security level from JSON; getLevel gives 0 and getName an empty string when their keys
 * are missing.
 */
package com.zenlabex.neoface.watch.dto;

import org.json.JSONObject;

public class SecurityLevel extends AbstractEntity {
    public SecurityLevel(JSONObject object) {
        super(object);
    }

    public SecurityLevel(String content) {
        super(content);
    }

    public int getLevel() {
        return getObject().optInt("Level");
    }

    public String getName() {
        return getObject().optString("Name");
    }
}

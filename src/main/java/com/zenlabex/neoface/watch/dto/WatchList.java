/*
 * Watch list entity whose id, name and description are read from and written to the object by key
 * on each call, giving an empty string when missing. init parses the optional SecurityLevel object
 * once and leaves it null when absent.
 */
package com.zenlabex.neoface.watch.dto;

import org.json.JSONObject;

public class WatchList extends AbstractEntity {
    private SecurityLevel securityLevel;

    public WatchList() {
    }

    public WatchList(JSONObject object) {
        super(object);
    }

    public WatchList(String content) {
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

    public String getWatchlistId() {
        return getObject().optString("WatchlistId");
    }

    public void setWatchlistId(String watchlistId) {
        put("WatchlistId", watchlistId);
    }

    public String getName() {
        return getObject().optString("Name");
    }

    public void setName(String name) {
        put("Name", name);
    }

    public String getDescription() {
        return getObject().optString("Description");
    }

    public void setDescription(String description) {
        put("Description", description);
    }

    /**
     * Returns the raw IsDefault number rather than a boolean: 0 when the key is missing or does
     * not hold a number.
     */
    public int isDefault() {
        return getObject().optInt("IsDefault");
    }
}

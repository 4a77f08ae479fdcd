/*
 * Subject of a match. Id, first name and last name are read from and written to the object on each
 * call. init parses the Watchlist and optional SecurityLevel objects once, and setWatchList keeps
 * the field and the JSON in step. A SubjectInfo built with the no-argument constructor starts with
 * both nested members null.
 */
package com.zenlabex.neoface.watch.dto;

import org.json.JSONException;
import org.json.JSONObject;

public class SubjectInfo extends AbstractEntity {
    private WatchList watchList;
    private SecurityLevel securityLevel;

    public SubjectInfo() {
    }

    public SubjectInfo(JSONObject object) {
        super(object);
    }

    public SubjectInfo(String content) {
        super(content);
    }

    @Override
    protected void init() {
        // The key is spelled Watchlist, the same spelling setWatchList writes back.
        watchList = new WatchList(getObject().optJSONObject("Watchlist"));

        JSONObject securityLevelJson = getObject().optJSONObject("SecurityLevel");
        if (securityLevelJson != null) {
            securityLevel = new SecurityLevel(securityLevelJson);
        }
    }

    public SecurityLevel getSecurityLevel() {
        return securityLevel;
    }

    public String getSubjectId() {
        return getObject().optString("SubjectId");
    }

    public void setSubjectId(String subjectId) {
        put("SubjectId", subjectId);
    }

    public String getFirstName() {
        return getObject().optString("FirstName");
    }

    public void setFirstName(String firstName) {
        put("FirstName", firstName);
    }

    public String getLastName() {
        return getObject().optString("LastName");
    }

    public void setLastName(String lastName) {
        put("LastName", lastName);
    }

    public WatchList getWatchList() {
        return watchList;
    }

    public void setWatchList(WatchList watchList) {
        this.watchList = watchList;
        // Stored as a nested object, as init reads it; null removes the key.
        try {
            getObject().put("Watchlist", (watchList == null) ? null : watchList.getObject());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

}

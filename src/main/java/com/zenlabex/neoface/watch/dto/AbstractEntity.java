/*
 * Wraps a JSONObject that subclasses read and write by key. The JSONObject and String constructors
 * then call init, so a subclass can build its nested entities there. The no-argument constructor
 * starts from an empty object and skips init. JSON errors from parsing or from put are rethrown as
 * unchecked exceptions.
 */
package com.zenlabex.neoface.watch.dto;

import org.json.JSONException;
import org.json.JSONObject;

public class AbstractEntity {
    private JSONObject object;

    public AbstractEntity() {
        object = new JSONObject();
    }

    public AbstractEntity(JSONObject object) {
        this.object = object;
        init();
    }

    public AbstractEntity(String content) {
        try {
            object = new JSONObject(content);
            init();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs inside this class's constructor, before the subclass's field initializers. A subclass
     * field set here must have no initializer, or that initializer would overwrite it once init
     * returns.
     */
    protected void init() {
    }

    protected void put(String prop, boolean val) {
        try {
            this.object.put(prop, val);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    protected void put(String prop, long val) {
        try {
            this.object.put(prop, val);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    protected void put(String prop, int val) {
        try {
            this.object.put(prop, val);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    protected void put(String prop, double val) {
        try {
            this.object.put(prop, val);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    protected void put(String prop, String val) {
        try {
            this.object.put(prop, val);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public JSONObject getObject() {
        return object;
    }

    @Override
    public String toString() {
        return object.toString();
    }
}

/*
 * Name/value pair filled by Gson, which maps the CustomFieldName and CustomFieldValue keys onto
 * the two fields through SerializedName; a key missing from the JSON leaves its field null.
 */
package com.zenlabex.neoface.watch.dto;

import com.google.gson.annotations.SerializedName;

public class CustomField {
    @SerializedName(value = "CustomFieldName")
    String customFieldName;
    @SerializedName(value = "CustomFieldValue")
    String customFieldValue;

    public void setCustomFieldName(String customFieldName) {
        this.customFieldName = customFieldName;
    }

    public void setCustomFieldValue(String customFieldValue) {
        this.customFieldValue = customFieldValue;
    }

    public String getCustomFieldName() {
        return customFieldName;
    }

    public String getCustomFieldValue() {
        return customFieldValue;
    }
}

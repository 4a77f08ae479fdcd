package com.zenlabex.neoface.watch.dto;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Filled by Gson from a match's "SubjectCustomData"; null when "CustomFields" is absent.
 */
public class SubjectCustomData {
    @SerializedName(value = "CustomFields")
    List<CustomField> customFields;

    public List<CustomField> getCustomFields() {
        return customFields;
    }
}

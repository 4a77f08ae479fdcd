/*
 * Names the app-level permissions a user can hold. Gson maps each constant to and from the server
 * string in its SerializedName, so the JSON name, not the constant name, must match.
 */
package com.zenlabex.neoface.watch.permission;

import com.google.gson.annotations.SerializedName;

public enum UserPermission {
    @SerializedName("MobileAppFaceSearch")
    FACE_SEARCH_PERMISSION_NAME,
    @SerializedName("MobileAppLogout")
    LOGOUT_PERMISSION_NAME,
    @SerializedName("MobileAppIpCamera")
    IP_CAMERA_PERMISSION_NAME,
    @SerializedName("MobileAppDeleteAlerts")
    DELETE_ALERTS_PERMISSION_NAME,
    @SerializedName("MobileAppViewAlerts")
    VIEW_ALERTS_PERMISSION_NAME,
    @SerializedName("MobileAppSubjectEnrolment")
    SUBJECT_ENROLMENT_PERMISSION_NAME,
}

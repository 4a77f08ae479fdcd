/*
 * Supplies the registration data the host application reads for this extension: required and
 * target API versions, the accepted display size, one notification source and the extension's own
 * settings. Icons are passed as resource Uri strings built by ExtensionUtils, and text comes from
 * string resources. The source's extension_specific_id is the same constant NecExtensionService
 * uses to look up its source id, and its three action labels belong to the action_1 to action_3
 * ids that onViewEvent maps to image types.
 */
package com.zenlabex.neoface.watch.notification.extension;

import android.content.ContentValues;
import android.content.Context;

import com.zenlabex.neoface.watch.R;
import com.sonyericsson.extras.liveware.extension.util.ExtensionUtils;
import com.sonyericsson.extras.liveware.extension.util.registration.RegistrationInformation;

import java.util.ArrayList;
import java.util.List;

/**
 * The sample registration information.
 */
public class NecRegistrationInformation extends RegistrationInformation {

    /**
     * Used for resource and package lookups in every configuration method; the constructor rejects
     * null, so it is never null afterwards.
     */
    final Context mContext;

    /**
     * Creates a new instance.
     *
     * @param context The context.
     */
    protected NecRegistrationInformation(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context == null");
        }
        mContext = context;
    }

    @Override
    public int getRequiredNotificationApiVersion() {
        return 1;
    }

    @Override
    public int getRequiredControlApiVersion() {
        return 1;
    }

    @Override
    public int getTargetControlApiVersion() {
        // The control API is required at version 1 but targeted at version 2.
        return 2;
    }
    
    @Override
    public int getRequiredWidgetApiVersion() {
        return 0;
    }
    
    @Override
    public int getRequiredSensorApiVersion() {
        return 0;
    }
    
    @Override
    public boolean isDisplaySizeSupported(final int width, final int height) {
        // Only the exact pixel size from the SmartWatch 2 dimension resources is accepted; any
        // other width or height, including the two swapped, returns false.
        if(width == SampleControlSmartWatch2.getSupportedControlWidth(mContext) && height == SampleControlSmartWatch2.getSupportedControlHeight(mContext)) {
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public ContentValues[] getSourceRegistrationConfigurations() {
        // Add sources to the list.
        List<ContentValues> bulkValues = new ArrayList<ContentValues>();
        // - Add sources
        bulkValues.add(getSourceRegistrationConfiguration(NecExtensionService.EXTENSION_SPECIFIC_ID));
        // - Convert the array list to an one-dimensional array before returning
        return bulkValues.toArray(new ContentValues[bulkValues.size()]);
    }

    /**
     * Get a register configuration for a source.
     *
     * @param extensionSpecificId The extension specific id for the source.
     * @return the register configuration for the source.
     */
    public ContentValues getSourceRegistrationConfiguration(final String extensionSpecificId) {
        // Three icon Uris for the source, all taken from bundled drawables.
        String iconSource1 = ExtensionUtils.getUriString(mContext, R.drawable.icn_30x30_message_notification);
        String iconSource2 = ExtensionUtils.getUriString(mContext, R.drawable.icn_18x18_message_notification);
        String iconSourceBW = ExtensionUtils.getUriString(mContext, R.drawable.icn_18x18_black_white_message_notification);
        String ttsStub = mContext.getString(R.string.text_to_speech);
        int color = mContext.getResources().getColor(R.color.window_background);
        // Create Source ContentValues.
        ContentValues values = new ContentValues();
        values.put("enabled", true);
        values.put("iconUri1", iconSource1);
        values.put("iconUri2", iconSource2);
        values.put("iconUriBlackWhite", iconSourceBW);
        // updateTime is stamped with the current time on each call, so every registration reports
        // a fresh value.
        values.put("updateTime", System.currentTimeMillis());
        values.put("name", mContext.getString(R.string.source_name));
        values.put("extension_specific_id", extensionSpecificId);
        values.put("packageName", mContext.getPackageName());
        values.put("textToSpeech", ttsStub);
        values.put("color", color);
        // These labels go with the action_1 to action_3 ids that onViewEvent compares to choose
        // the captured, enrolled or original image.
        values.put("action_1", mContext
                .getString(R.string.action_event_1));
        values.put("action_2", mContext
                .getString(R.string.action_event_2));
        values.put("action_3", mContext
                .getString(R.string.action_event_3));

        values.put("action_icon_1", ExtensionUtils.getUriString(mContext, R.drawable.actions_1));
        values.put("action_icon_2", ExtensionUtils.getUriString(mContext, R.drawable.actions_2));
        values.put("action_icon_3", ExtensionUtils.getUriString(mContext, R.drawable.actions_3));

        return values;
    }

    @Override
    public ContentValues getExtensionRegistrationConfiguration() {
        String iconHostapp = ExtensionUtils.getUriString(mContext, R.drawable.ic_launcher);
        String iconExtension = ExtensionUtils.getUriString(mContext, R.drawable.icon_extension);
        String iconExtension48 = ExtensionUtils.getUriString(mContext, R.drawable.icon_extension_48);
        // The configuration activity is given as the preference activity's class name.
        String settingsUri = ExstensionPreferenceActivity.class.getName();
        String iconExtensionBW = ExtensionUtils.getUriString(mContext, R.drawable.icn_18x18_message_notification);

        String configurationText = mContext.getString(R.string.app_name);
        String extensionName = mContext.getString(R.string.app_name);

        ContentValues values = new ContentValues();
        values.put("configurationActivity", settingsUri);
        values.put("configurationText", configurationText);
        values.put("name", extensionName);
        // Must equal the key NecExtensionService passes to its base class.
        values.put("extension_key", NecExtensionService.EXTENSION_KEY);
        values.put("iconLargeUri", iconHostapp);
        values.put("extensionIconUri", iconExtension);
        values.put("extension48PxIconUri", iconExtension48);
        values.put("extensionIconUriBlackWhite", iconExtensionBW);
        // Reuses the required notification version, so both registrations report the same value.
        values.put("notificationApiVersion",
                getRequiredNotificationApiVersion());
        values.put("packageName", mContext.getPackageName());
        values.put("launchMode", 1);
        return values;
    }
}

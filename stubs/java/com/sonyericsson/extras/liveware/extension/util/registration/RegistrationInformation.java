// Stand-in of the watch-extension SDK: what an extension registers with the host app.
package com.sonyericsson.extras.liveware.extension.util.registration;

import android.content.ContentValues;

public abstract class RegistrationInformation {

    public abstract int getRequiredNotificationApiVersion();

    public abstract int getRequiredControlApiVersion();

    public abstract int getTargetControlApiVersion();

    public abstract int getRequiredWidgetApiVersion();

    public abstract int getRequiredSensorApiVersion();

    /** Whether the extension has a control for a display of this size. */
    public abstract boolean isDisplaySizeSupported(int width, int height);

    /** The values of the extension's row (Registration.Extension columns). */
    public abstract ContentValues getExtensionRegistrationConfiguration();

    /** The values of each source's row (Notification.Source columns). */
    public abstract ContentValues[] getSourceRegistrationConfigurations();
}

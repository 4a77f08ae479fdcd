/*
 * A plain holder for one chooser row: app label, icon and an intent bound to that app's activity.
 */
package com.zenlabex.neoface.watch.util.image;

import android.content.Intent;
import android.graphics.drawable.Drawable;

public class IntentOption {
    public Drawable icon;
    public CharSequence title;
    public Intent appIntent;
}

/*
 * Click listener that opens one fixed activity through an Intent built once in the constructor,
 * waiting for a result only when a positive request code was given.
 */
package com.zenlabex.neoface.watch;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

/**
 * On click listener which start activities.
 */
public class ActivityStartOnClickListener implements View.OnClickListener {

    private Activity context;
    private Intent intent;
    private int requestCode;

    public ActivityStartOnClickListener(Activity context, Class<? extends Activity> clazz, int requestCode) {
        this(context, clazz);
        this.requestCode = requestCode;
    }

    public ActivityStartOnClickListener(Activity context, Class<? extends Activity> clazz) {
        this.context = context;
        this.intent = new Intent(context, clazz);
    }

    @Override
    public void onClick(View v) {
        // The two-argument constructor leaves requestCode at 0, so zero or negative codes start
        // the activity without a result.
        if (requestCode > 0) {
            context.startActivityForResult(intent, requestCode);
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * Returns the same Intent used on click, so extras added to it go with every launch.
     */
    public Intent getIntent() {
        return intent;
    }
}

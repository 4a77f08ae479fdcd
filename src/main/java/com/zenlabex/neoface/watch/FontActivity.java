/*
 * Passes the window's root view to ControlUtils.setFont with Exo Medium after onCreate, when a
 * content view set in onCreate is already in place.
 */
package com.zenlabex.neoface.watch;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;

import com.zenlabex.neoface.watch.util.ControlUtils;

public abstract class FontActivity extends FragmentActivity {

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        ControlUtils.setFont((ViewGroup) findViewById(android.R.id.content).getRootView(), "fonts/Exo/Exo-Medium.ttf");
    }
}

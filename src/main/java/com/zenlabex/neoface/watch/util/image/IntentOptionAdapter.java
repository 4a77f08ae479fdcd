/*
 * An ArrayAdapter of IntentOption. Each row is inflated from crop_selector and shows the option's
 * icon and title.
 */
package com.zenlabex.neoface.watch.util.image;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlabex.neoface.watch.R;

import java.util.ArrayList;

/**
 * Chooser rows of showIntentsDialog: the app's icon and label.
 */
public class IntentOptionAdapter extends ArrayAdapter<IntentOption> {

    public IntentOptionAdapter(Context context, ArrayList<IntentOption> options) {
        super(context, R.layout.crop_selector, options);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is, and a new one is inflated only when none is passed
        // in. Either way both views are reset for the current position.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.crop_selector, parent, false);
        }
        IntentOption option = getItem(position);
        ((ImageView) convertView.findViewById(R.id.iv_icon)).setImageDrawable(option.icon);
        ((TextView) convertView.findViewById(R.id.tv_name)).setText(option.title);
        return convertView;
    }
}

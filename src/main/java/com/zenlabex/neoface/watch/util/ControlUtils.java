/*
 * Applies fonts stored in the app's assets to text views, either to one view or to every text view
 * found by walking a view hierarchy. The font constants are asset paths that the setFont methods
 * pass to Typeface.createFromAsset.
 */
package com.zenlabex.neoface.watch.util;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ControlUtils {
    public static final String CALIBRI_BOLD =  "fonts/Calibri/Calibri-Bold.ttf";
    public static final String EXO_BOLD =  "fonts/Exo/Exo-Bold.ttf";
    public static final String EXO_REGULAR =  "fonts/Exo/Exo-Regular.ttf";
    public static final String EXO_EXTRA_BOLD =  "fonts/Exo/Exo-ExtraBold.ttf";
    public static final String EXO_SEMI_BOLD =  "fonts/Exo/Exo-SemiBold.ttf";
    public static final String EXO_MEDIUM =  "fonts/Exo/Exo-Medium.ttf";
    public static final String EXO_LIGHT =  "fonts/Exo/Exo-Light.ttf";

    /**
     * A null view or a blank font name makes this a no-op. A new Typeface is built from the asset
     * on every call, so a group walk builds one for each text view it finds.
     */
    public static void setFont(TextView textView, String typefaceName){
        if(textView!=null && !ValueUtils.isBlank(typefaceName)){
            Typeface type = Typeface.createFromAsset(textView.getContext().getAssets(), typefaceName);
            textView.setTypeface(type);
        }
    }

    /**
     * Walks the tree depth-first. Any subclass of TextView, such as Button or EditText, gets the
     * font. Nested groups are handled by recursion.
     */
    public static final void setFont(ViewGroup group, String font) {
        if(group!=null) {
            int count = group.getChildCount();
            View v;
            for (int i = 0; i < count; i++) {
                v = group.getChildAt(i);
                if (v instanceof TextView) {
                    setFont((TextView) v, font);
                } else if (v instanceof ViewGroup)
                    setFont((ViewGroup) v, font);
            }
        }
    }
}

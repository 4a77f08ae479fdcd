// Stand-in of the camera-streaming library for this project: the preview surface a session draws
// the camera into; here a plain SurfaceView.
package net.majorkernelpanic.streaming.gl;

import android.content.Context;
import android.util.AttributeSet;

public class SurfaceView extends android.view.SurfaceView {

    public SurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

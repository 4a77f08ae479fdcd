// Stand-in of the watch-extension SDK: the views of a layout shown on the watch. The project adds
// none, so a click reaches nothing here.
package com.sonyericsson.extras.liveware.extension.util.control;

public class ControlViewGroup {

    public void onClick(final int layoutReference) {
    }
}

// Stand-in of the watch-extension SDK: a click on a view of the layout shown on the watch.
package com.sonyericsson.extras.liveware.extension.util.control;

public class ControlObjectClickEvent {

    private final int mClickType;
    private final int mLayoutReference;

    public ControlObjectClickEvent(final int clickType, final int layoutReference) {
        mClickType = clickType;
        mLayoutReference = layoutReference;
    }

    public int getClickType() {
        return mClickType;
    }

    /** The id of the clicked view, -1 when none. */
    public int getLayoutReference() {
        return mLayoutReference;
    }
}

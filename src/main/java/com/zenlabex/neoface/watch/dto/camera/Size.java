/*
 * Stores a width and height pair as two int keys in the JSON object that AbstractEntity keeps. Two
 * instances are equal, and hash alike, when their width and height match, whatever else their JSON
 * holds.
 */
package com.zenlabex.neoface.watch.dto.camera;

import com.zenlabex.neoface.watch.dto.AbstractEntity;

public class Size extends AbstractEntity {
    private static final String WIDTH = "WIDTH";
    private static final String HEIGHT = "HEIGHT";

    public Size() {
    }

    public Size(String jsonData) {
        super(jsonData);
    }

    public int getWidth() {
        return getObject().optInt(WIDTH);
    }

    public void setWidth(int value) {
        put(WIDTH, value);
    }

    public int getHeight() {
        return getObject().optInt(HEIGHT);
    }

    public void setHeight(int value) {
        put(HEIGHT, value);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact-class check keeps a subclass instance from ever equalling a plain Size.
        if (o == null || getClass() != o.getClass()) return false;

        Size size = (Size) o;

        if (getHeight() != size.getHeight()) return false;
        if (getWidth() != size.getWidth()) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = getHeight();
        // Combines the two dimensions as 31 × height + width. For example, height 480 and width
        // 640 give 31 × 480 + 640 = 15520.
        result = 31 * result + getWidth();
        return result;
    }
}

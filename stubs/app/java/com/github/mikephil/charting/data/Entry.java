// Stand-in for MPAndroidChart's Entry: one data point; only its y value is used here.
package com.github.mikephil.charting.data;

public class Entry {
    private final float y;

    /**
     * Takes only y, unlike MPAndroidChart's Entry, which also holds an x value.
     */
    public Entry(float y) {
        this.y = y;
    }

    public float getY() {
        return y;
    }
}

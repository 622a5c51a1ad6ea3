// Stand-in for MPAndroidChart's Description: only an on/off switch; the stand-in chart draws no
// description text either way.
package com.github.mikephil.charting.components;

public class Description {
    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}

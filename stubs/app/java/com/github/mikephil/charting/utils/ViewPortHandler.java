// Stand-in for MPAndroidChart's ViewPortHandler: only passed to value formatters, which here never
// use it, so it is empty.
package com.github.mikephil.charting.utils;

public class ViewPortHandler {
}

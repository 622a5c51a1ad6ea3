// Stand-in for MPAndroidChart's PieChart: a View that draws its PieData as a donut. Each entry is
// a ring slice sized by its share of the total in its data set's colour, clockwise from the top;
// the hole (half the radius) is filled with the hole colour; each slice shows its value text from
// the data set's formatter (and its label below it when entry labels are on).
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;

public class PieChart extends View {
    private static final float HOLE_RATIO = 0.5f;

    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final Paint slicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();
    private PieData data;
    private boolean drawEntryLabels = true;
    private int holeColor = Color.WHITE;

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(PieData data) {
        this.data = data;
        invalidate();
    }

    public void setDrawEntryLabels(boolean enabled) {
        drawEntryLabels = enabled;
        invalidate();
    }

    /**
     * The description and legend are never drawn here, enabled or not; MPAndroidChart draws both
     * when enabled.
     */
    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setHoleColor(int color) {
        holeColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null || data.getDataSet() == null) return;
        PieDataSet set = data.getDataSet();
        List<PieEntry> entries = set.getEntries();
        float total = 0;
        for (PieEntry e : entries) total += Math.max(0, e.getY());

        int left = getPaddingLeft(), top = getPaddingTop();
        float w = getWidth() - left - getPaddingRight();
        float h = getHeight() - top - getPaddingBottom();
        float radius = Math.min(w, h) / 2f;
        if (radius <= 0) return;
        float cx = left + w / 2f, cy = top + h / 2f;
        float holeRadius = radius * HOLE_RATIO;

        // Each slice is a thick arc stroke covering the ring between the hole and the outer edge.
        float mid = (radius + holeRadius) / 2f;
        ring.set(cx - mid, cy - mid, cx + mid, cy + mid);
        slicePaint.setStyle(Paint.Style.STROKE);
        slicePaint.setStrokeCap(Paint.Cap.BUTT);
        slicePaint.setStrokeWidth(radius - holeRadius);
        float angle = -90f;
        if (total > 0) {
            for (int i = 0; i < entries.size(); i++) {
                float sweep = 360f * Math.max(0, entries.get(i).getY()) / total;
                if (sweep <= 0) continue;
                slicePaint.setColor(set.getColor(i));
                canvas.drawArc(ring, angle, sweep, false, slicePaint);
                angle += sweep;
            }
        }

        slicePaint.setStyle(Paint.Style.FILL);
        slicePaint.setColor(holeColor);
        canvas.drawCircle(cx, cy, holeRadius, slicePaint);

        if (total <= 0) return;
        textPaint.setColor(set.getValueTextColor());
        textPaint.setTextSize(set.getValueTextSize() * getResources().getDisplayMetrics().density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        float lineHeight = textPaint.descent() - textPaint.ascent();
        angle = -90f;
        for (int i = 0; i < entries.size(); i++) {
            PieEntry e = entries.get(i);
            float sweep = 360f * Math.max(0, e.getY()) / total;
            if (sweep <= 0) continue;
            double middle = Math.toRadians(angle + sweep / 2f);
            angle += sweep;
            float x = cx + (float) Math.cos(middle) * mid;
            float y = cy + (float) Math.sin(middle) * mid;
            // With no formatter this prints the raw float; MPAndroidChart falls back to its
            // default formatter.
            String value = set.getValueFormatter() != null
                    ? set.getValueFormatter().getFormattedValue(e.getY(), e, 0, viewPortHandler)
                    : String.valueOf(e.getY());
            boolean label = drawEntryLabels && e.getLabel() != null && !e.getLabel().isEmpty();
            // Centre the one or two lines of text on the middle of the slice.
            float baseline = y - (textPaint.descent() + textPaint.ascent()) / 2f - (label ? lineHeight / 2f : 0);
            if (value != null && !value.isEmpty()) canvas.drawText(value, x, baseline, textPaint);
            if (label) canvas.drawText(e.getLabel(), x, baseline + lineHeight, textPaint);
        }
    }
}

/*
 * Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, served by no registry): only the
 * members the project calls; BarChart draws the bars of its BarData with the x-axis labels.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

public class BarChart extends View {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(), axisRight = new YAxis();
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private BarData data;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() { return xAxis; }

    public YAxis getAxisLeft() { return axisLeft; }

    public YAxis getAxisRight() { return axisRight; }

    public Description getDescription() { return description; }

    public Legend getLegend() { return legend; }

    public void setData(BarData data) {
        this.data = data;
        invalidate();
    }

    public BarData getData() { return data; }

    /** Draws the bars at once; the real chart grows them over the given time. */
    public void animateY(int durationMillis) {
        invalidate();
    }

    /**
     * Unlike MPAndroidChart, which also draws axis lines, grid lines, y-axis labels, the legend
     * and the description, this draws only bars and x labels, always below the bars whatever the
     * x-axis position, with heights scaled to the largest entry and any axis minimum ignored; null
     * data leaves the view blank, where the real chart shows its no-data text.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (data == null) return;
        float textSize = xAxis.getTextSize() * getResources().getDisplayMetrics().scaledDensity;
        float max = 0, minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE;
        for (IBarDataSet set : data.getDataSets()) {
            for (BarEntry e : set.getEntries()) {
                max = Math.max(max, e.getY());
                minX = Math.min(minX, e.getX());
                maxX = Math.max(maxX, e.getX());
            }
        }
        if (minX > maxX) return;
        float slot = getWidth() / (maxX - minX + 1);
        float bottom = getHeight() - (xAxis.isDrawLabelsEnabled() ? 2 * textSize : 0);
        paint.setTextSize(textSize);
        for (IBarDataSet set : data.getDataSets()) {
            for (BarEntry e : set.getEntries()) {
                float centre = (e.getX() - minX + 0.5f) * slot;
                float half = slot * data.getBarWidth() / 2;
                float top = max > 0 ? bottom - bottom * e.getY() / max : bottom;
                paint.setColor(set.getColor());
                canvas.drawRect(centre - half, top, centre + half, bottom, paint);
                if (xAxis.isDrawLabelsEnabled()) {
                    paint.setColor(xAxis.getTextColor());
                    String label = xAxis.getFormattedLabel(e.getX());
                    canvas.drawText(label, centre - paint.measureText(label) / 2, bottom + 1.5f * textSize, paint);
                }
            }
        }
    }
}

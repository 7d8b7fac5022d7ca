/*
 * Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, served by no registry): only the
 * members the project calls; BarChart draws the bars of its BarData with the x-axis labels.
 */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

public abstract class AxisBase extends ComponentBase {
    protected boolean drawLabels = true, drawGridLines = true, granularityEnabled;
    protected float granularity = 1f, axisMinimum = Float.NaN;
    protected int labelCount = 6;
    protected ValueFormatter valueFormatter;

    public void setDrawLabels(boolean enabled) { drawLabels = enabled; }

    public void setDrawGridLines(boolean enabled) { drawGridLines = enabled; }

    public void setGranularityEnabled(boolean enabled) { granularityEnabled = enabled; }

    public void setGranularity(float granularity) { this.granularity = granularity; }

    public void setLabelCount(int count) { labelCount = count; }

    public void setAxisMinimum(float min) { axisMinimum = min; }

    public void setValueFormatter(ValueFormatter formatter) { valueFormatter = formatter; }

    /** The label for an axis value: the formatter's text, else the number. */
    public String getFormattedLabel(float value) {
        return valueFormatter != null ? valueFormatter.getFormattedValue(value) : String.valueOf(value);
    }

    public boolean isDrawLabelsEnabled() { return drawLabels; }
}

/*
 * Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, served by no registry): only the
 * members the project calls; BarChart draws the bars of its BarData with the x-axis labels.
 */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

public class BarDataSet implements IBarDataSet {
    private final List<BarEntry> entries;
    private final String label;
    private int color = Color.BLUE, valueTextColor = Color.BLACK;

    public BarDataSet(List<BarEntry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    public void setColor(int color) { this.color = color; }

    public void setValueTextColor(int color) { valueTextColor = color; }

    @Override public List<BarEntry> getEntries() { return entries; }

    @Override public String getLabel() { return label; }

    @Override public int getColor() { return color; }

    @Override public int getValueTextColor() { return valueTextColor; }
}

/*
 * Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, served by no registry): only the
 * members the project calls; BarChart draws the bars of its BarData with the x-axis labels.
 */
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}

// A plain stand-in for MPAndroidChart, written from its callers (ActivityMain, ActivityBudgetHistory).
package com.github.mikephil.charting.components;

/** The legend: a colour mark and the label of each data set, drawn under the lines. */
public class Legend extends ComponentBase {
}

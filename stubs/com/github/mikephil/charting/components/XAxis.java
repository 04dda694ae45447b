// A plain stand-in for MPAndroidChart, written from its callers (ActivityMain, ActivityBudgetHistory).
package com.github.mikephil.charting.components;

/** The horizontal axis, drawn as a line along the bottom when enabled. */
public class XAxis extends ComponentBase {
}

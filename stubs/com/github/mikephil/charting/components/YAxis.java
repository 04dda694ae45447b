// A plain stand-in for MPAndroidChart, written from its callers (ActivityMain, ActivityBudgetHistory).
package com.github.mikephil.charting.components;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical axis: the data sets that depend on it share its value range, widened at the top by
 * the space-top percentage. When enabled it draws its line, its grid lines and its limit lines.
 */
public class YAxis extends ComponentBase {
    public enum AxisDependency { LEFT, RIGHT }

    private final AxisDependency mDependency;
    private final List<LimitLine> mLimitLines = new ArrayList<>();
    private boolean mDrawGridLines = true;
    private float mSpaceTop = 10;

    public YAxis(AxisDependency dependency) {
        mDependency = dependency;
    }

    public AxisDependency getAxisDependency() {
        return mDependency;
    }

    public void addLimitLine(LimitLine line) {
        mLimitLines.add(line);
    }

    public void removeAllLimitLines() {
        mLimitLines.clear();
    }

    public List<LimitLine> getLimitLines() {
        return mLimitLines;
    }

    public void setDrawGridLines(boolean draw) {
        mDrawGridLines = draw;
    }

    public boolean isDrawGridLinesEnabled() {
        return mDrawGridLines;
    }

    /** Headroom above the highest value, in percent of the value range. */
    public void setSpaceTop(float percent) {
        mSpaceTop = percent;
    }

    public float getSpaceTop() {
        return mSpaceTop;
    }
}

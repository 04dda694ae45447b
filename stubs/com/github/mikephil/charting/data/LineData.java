// A plain stand-in for MPAndroidChart, written from its callers (ActivityMain, ActivityBudgetHistory).
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

/** The lines a chart draws, in the order they were added (later ones are drawn on top). */
public class LineData {
    private final List<LineDataSet> mDataSets = new ArrayList<>();

    public void addDataSet(LineDataSet set) {
        mDataSets.add(set);
    }

    public List<LineDataSet> getDataSets() {
        return mDataSets;
    }
}

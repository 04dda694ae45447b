// A plain stand-in for MPAndroidChart, written from its callers (ActivityMain, ActivityBudgetHistory).
package com.github.mikephil.charting.components;

/** A text drawn in the chart's bottom right corner. */
public class Description extends ComponentBase {
    /**
     * This stub starts empty; MPAndroidChart starts with "Description Label".
     */
    private String mText = "";

    public void setText(String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }
}

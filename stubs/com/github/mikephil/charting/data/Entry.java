// A plain stand-in for MPAndroidChart, written from its callers (ActivityMain, ActivityBudgetHistory).
package com.github.mikephil.charting.data;

/** One point of a line. */
public class Entry {
    private final float mX;
    private final float mY;

    public Entry(float x, float y) {
        mX = x;
        mY = y;
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }
}

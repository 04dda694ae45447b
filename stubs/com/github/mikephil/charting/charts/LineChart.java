// A plain stand-in for MPAndroidChart, written from its callers (ActivityMain, ActivityBudgetHistory).
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

/**
 * A view that draws the lines of its data, scaled so that all x values fill the width and the
 * values of each axis fill the height, with the axes' limit lines. Sizes set in dp.
 */
public class LineChart extends View {
    private static final float SPACE_BOTTOM = 10;

    private final Legend mLegend = new Legend();
    private final Description mDescription = new Description();
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;
    private LineData mData;
    private String mNoDataText = "No chart data available.";
    private boolean mDrawGridBackground;
    private boolean mTouchEnabled = true;
    private float[] mOffsets;
    private float mPhaseX = 1;
    private float mMinX, mMaxX;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = context.getResources().getDisplayMetrics().density;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public Description getDescription() {
        return mDescription;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public void setNoDataText(String text) {
        mNoDataText = text;
    }

    public void setDrawGridBackground(boolean draw) {
        mDrawGridBackground = draw;
    }

    /** Insets of the drawing area in dp; without them the area is inset by 15 dp. */
    public void setViewPortOffsets(float left, float top, float right, float bottom) {
        mOffsets = new float[]{left, top, right, bottom};
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    public void setHardwareAccelerationEnabled(boolean enabled) {
        setLayerType(enabled ? LAYER_TYPE_HARDWARE : LAYER_TYPE_SOFTWARE, null);
    }

    public void setData(LineData data) {
        mData = data;
        mPhaseX = 1;
        invalidate();
    }

    public LineData getData() {
        return mData;
    }

    public void clear() {
        mData = null;
        invalidate();
    }

    /** Reveals the lines from left to right over the given time. */
    public void animateX(int durationMillis) {
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(durationMillis);
        animator.addUpdateListener(a -> {
            mPhaseX = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Even when enabled, touches only reach View in this stub, so the chart does not drag,
        // zoom or highlight as MPAndroidChart's charts do.
        return mTouchEnabled && super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mPaint.setPathEffect(null);
        if (mData == null || mData.getDataSets().isEmpty()) {
            mPaint.setColor(Color.GRAY);
            mPaint.setTextSize(12 * mDensity);
            mPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(mNoDataText, getWidth() / 2f, getHeight() / 2f, mPaint);
            return;
        }
        // MPAndroidChart instead computes these insets from its axis labels and legend when none
        // are set.
        float[] o = mOffsets != null ? mOffsets : new float[]{15, 15, 15, 15};
        float left = o[0] * mDensity, top = o[1] * mDensity;
        float right = getWidth() - o[2] * mDensity, bottom = getHeight() - o[3] * mDensity;

        mMinX = Float.MAX_VALUE;
        mMaxX = -Float.MAX_VALUE;
        for (LineDataSet set : mData.getDataSets())
            for (Entry e : set.getEntries()) {
                mMinX = Math.min(mMinX, e.getX());
                mMaxX = Math.max(mMaxX, e.getX());
            }

        if (mDrawGridBackground) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(left, top, right, bottom, mPaint);
        }
        for (YAxis axis : new YAxis[]{mAxisLeft, mAxisRight}) {
            float[] range = range(axis);
            if (axis.isEnabled() && range != null)
                drawAxis(canvas, axis, range, left, top, right, bottom);
        }
        // This stub draws only a bottom line, while MPAndroidChart puts the x axis at the top by
        // default and draws labels and vertical grid lines.
        if (mXAxis.isEnabled()) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(mDensity);
            mPaint.setColor(Color.GRAY);
            canvas.drawLine(left, bottom, right, bottom, mPaint);
        }

        canvas.save();
        canvas.clipRect(left, 0, left + (right - left) * mPhaseX, getHeight());
        for (LineDataSet set : mData.getDataSets()) {
            float[] range = range(set.getAxisDependency() == YAxis.AxisDependency.LEFT ? mAxisLeft : mAxisRight);
            if (set.getEntryCount() > 0)
                drawSet(canvas, set, range, left, top, right, bottom);
        }
        canvas.restore();

        mPaint.setPathEffect(null);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextSize(10 * mDensity);
        if (mDescription.isEnabled() && !mDescription.getText().isEmpty()) {
            mPaint.setColor(Color.DKGRAY);
            mPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(mDescription.getText(), right, bottom - 2 * mDensity, mPaint);
        }
        // This stub draws the legend inside the drawing area, over the lines; MPAndroidChart
        // places it below the chart by default and shrinks the area to make room.
        if (mLegend.isEnabled()) {
            mPaint.setTextAlign(Paint.Align.LEFT);
            float x = left;
            for (LineDataSet set : mData.getDataSets()) {
                mPaint.setColor(set.getColor());
                canvas.drawRect(x, bottom - 10 * mDensity, x + 8 * mDensity, bottom - 2 * mDensity, mPaint);
                mPaint.setColor(Color.DKGRAY);
                canvas.drawText(set.getLabel(), x + 10 * mDensity, bottom - 2 * mDensity, mPaint);
                x += 18 * mDensity + mPaint.measureText(set.getLabel());
            }
        }
    }

    /** {min, max} of the values of the sets on this axis with its headroom, or null if none. */
    private float[] range(YAxis axis) {
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (LineDataSet set : mData.getDataSets())
            if (set.getAxisDependency() == axis.getAxisDependency())
                for (Entry e : set.getEntries()) {
                    min = Math.min(min, e.getY());
                    max = Math.max(max, e.getY());
                }
        if (min > max) return null;
        float span = max - min == 0 ? Math.max(1, Math.abs(max)) : max - min;
        return new float[]{min - span * SPACE_BOTTOM / 100, max + span * axis.getSpaceTop() / 100};
    }

    private float x(float value, float left, float right) {
        return mMaxX == mMinX ? (left + right) / 2 : left + (value - mMinX) / (mMaxX - mMinX) * (right - left);
    }

    private float y(float value, float[] range, float top, float bottom) {
        return bottom - (value - range[0]) / (range[1] - range[0]) * (bottom - top);
    }

    /**
     * This stub draws no value labels on either y axis, and its grid lines always split the height
     * into fifths; MPAndroidChart labels its axes and puts grid lines at the label steps.
     */
    private void drawAxis(Canvas canvas, YAxis axis, float[] range, float left, float top, float right, float bottom) {
        boolean isLeft = axis.getAxisDependency() == YAxis.AxisDependency.LEFT;
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mDensity);
        mPaint.setColor(Color.GRAY);
        canvas.drawLine(isLeft ? left : right, top, isLeft ? left : right, bottom, mPaint);
        if (axis.isDrawGridLinesEnabled()) {
            mPaint.setColor(Color.LTGRAY);
            for (int i = 1; i < 5; i++)
                canvas.drawLine(left, top + (bottom - top) * i / 5, right, top + (bottom - top) * i / 5, mPaint);
        }
        for (LimitLine line : axis.getLimitLines()) {
            float ly = y(line.getLimit(), range, top, bottom);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(line.getLineColor());
            canvas.drawLine(left, ly, right, ly, mPaint);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(line.getTextColor());
            mPaint.setTextSize(line.getTextSize() * mDensity);
            mPaint.setTextAlign(Paint.Align.RIGHT);
            boolean above = line.getLabelPosition() == LimitLine.LimitLabelPosition.RIGHT_TOP;
            canvas.drawText(line.getLabel(), right - 4 * mDensity,
                    above ? ly - 4 * mDensity : ly + 4 * mDensity + mPaint.getTextSize(), mPaint);
        }
    }

    private void drawSet(Canvas canvas, LineDataSet set, float[] range, float left, float top, float right, float bottom) {
        Path line = new Path();
        for (Entry e : set.getEntries()) {
            float px = x(e.getX(), left, right), py = y(e.getY(), range, top, bottom);
            if (line.isEmpty()) line.moveTo(px, py);
            else line.lineTo(px, py);
        }
        if (set.isDrawFilledEnabled()) {
            float zero = y(Math.max(range[0], Math.min(range[1], 0)), range, top, bottom);
            Path fill = new Path(line);
            fill.lineTo(x(set.getEntries().get(set.getEntryCount() - 1).getX(), left, right), zero);
            fill.lineTo(x(set.getEntries().get(0).getX(), left, right), zero);
            fill.close();
            mPaint.setPathEffect(null);
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(set.getFillColor());
            mPaint.setAlpha(set.getFillAlpha());
            canvas.drawPath(fill, mPaint);
        }
        float[] dash = set.getDash();
        mPaint.setPathEffect(dash == null ? null
                : new DashPathEffect(new float[]{dash[0] * mDensity, dash[1] * mDensity}, dash[2] * mDensity));
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(set.getLineWidth() * mDensity);
        mPaint.setColor(set.getColor());
        canvas.drawPath(line, mPaint);
        mPaint.setPathEffect(null);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextSize(9 * mDensity);
        mPaint.setTextAlign(Paint.Align.CENTER);
        for (Entry e : set.getEntries()) {
            float px = x(e.getX(), left, right), py = y(e.getY(), range, top, bottom);
            if (set.isDrawCirclesEnabled()) {
                mPaint.setColor(set.getCircleColor());
                // Circles are solid in this stub; MPAndroidChart draws them with a hole by
                // default.
                canvas.drawCircle(px, py, set.getCircleRadius() * mDensity, mPaint);
            }
            if (set.isDrawValuesEnabled()) {
                mPaint.setColor(set.getColor());
                // This stub prints the raw float, such as "1200.0"; MPAndroidChart passes values
                // through a formatter that picks the number of decimals.
                canvas.drawText(String.valueOf(e.getY()), px, py - 5 * mDensity, mPaint);
            }
        }
    }
}

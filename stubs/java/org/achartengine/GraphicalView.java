// Stand-in for org.achartengine.GraphicalView (achartengine): draws the bars or lines of its series.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import org.achartengine.chart.BarChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.PanListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GraphicalView extends View {

    private final XYMultipleSeriesDataset mDataset;
    private final XYMultipleSeriesRenderer mRenderer;
    // null for a line chart
    private final BarChart.Type mBarType;
    private final List<PanListener> mPanListeners = new ArrayList<PanListener>();
    private final Paint mPaint = new Paint();
    private final RectF mArea = new RectF();
    private double mMinX, mMaxX, mMinY, mMaxY;
    private float mLastTouch;

    /**
     * Takes the dataset, renderer and bar type directly, unlike achartengine's view, which is
     * built around a chart object.
     */
    public GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, BarChart.Type barType) {
        super(context);
        mDataset = dataset;
        mRenderer = renderer;
        mBarType = barType;
    }

    public void addPanListener(PanListener listener) {
        mPanListeners.add(listener);
    }

    public void repaint() {
        postInvalidate();
    }

    private boolean isVertical() {
        return mRenderer.getOrientation() == XYMultipleSeriesRenderer.Orientation.VERTICAL;
    }

    // the shown range: what the renderer sets, else what the series hold
    private void computeRange() {
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (int i = 0; i < mDataset.getSeriesCount(); i++) {
            XYSeries series = mDataset.getSeriesAt(i);
            if (series.getItemCount() > 0) {
                minX = Math.min(minX, series.getMinX());
                maxX = Math.max(maxX, series.getMaxX());
                minY = Math.min(minY, series.getMinY());
                maxY = Math.max(maxY, series.getMaxY());
            }
        }
        mMinX = Double.isNaN(mRenderer.getXAxisMin()) ? minX : mRenderer.getXAxisMin();
        mMaxX = Double.isNaN(mRenderer.getXAxisMax()) ? maxX : mRenderer.getXAxisMax();
        mMinY = Double.isNaN(mRenderer.getYAxisMin()) ? minY : mRenderer.getYAxisMin();
        mMaxY = Double.isNaN(mRenderer.getYAxisMax()) ? maxY : mRenderer.getYAxisMax();
        if (!(mMaxX > mMinX)) {
            mMaxX = mMinX + 1;
        }
        if (!(mMaxY > mMinY)) {
            mMaxY = mMinY + 1;
        }
    }

    private float xLength() {
        return isVertical() ? mArea.height() : mArea.width();
    }

    // screen position of an x value along the x axis
    private float xPos(double x) {
        float t = (float) ((x - mMinX) / (mMaxX - mMinX) * xLength());
        return isVertical() ? mArea.top + t : mArea.left + t;
    }

    // screen position of a y value along the y axis
    private float yPos(double y) {
        double clamped = Math.max(mMinY - (mMaxY - mMinY), Math.min(mMaxY + (mMaxY - mMinY), y));
        float length = isVertical() ? mArea.width() : mArea.height();
        float t = (float) ((clamped - mMinY) / (mMaxY - mMinY) * length);
        return isVertical() ? mArea.left + t : mArea.bottom - t;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Only the plot area, series, axis lines and x text labels are drawn; this stub has no
        // legend, title, grid, numeric axis labels or zoom buttons, which achartengine draws when
        // the renderer asks for them.
        computeRange();
        int[] margins = mRenderer.getMargins();
        mArea.set(margins[1], margins[0], getWidth() - margins[3], getHeight() - margins[2]);
        mPaint.reset();
        mPaint.setAntiAlias(mRenderer.isAntialiasing());

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(mRenderer.getMarginsColor());
        canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
        mPaint.setColor(mRenderer.getBackgroundColor());
        canvas.drawRect(mArea, mPaint);

        canvas.save();
        canvas.clipRect(mArea);
        double base = Math.max(mMinY, Math.min(mMaxY, 0));
        int seriesCount = mDataset.getSeriesCount();
        for (int s = 0; s < seriesCount; s++) {
            XYSeries series = mDataset.getSeriesAt(s);
            XYSeriesRenderer seriesRenderer = mRenderer.getSeriesRendererAt(Math.min(s, mRenderer.getSeriesRendererCount() - 1));
            mPaint.setColor(seriesRenderer.getColor());
            if (mBarType != null) {
                drawBars(canvas, series, s, seriesCount, base);
            } else {
                drawLine(canvas, series, seriesRenderer.getLineWidth());
            }
        }
        canvas.restore();

        if (mRenderer.isShowAxes()) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(1);
            mPaint.setColor(Color.LTGRAY);
            float b = yPos(base);
            if (isVertical()) {
                canvas.drawLine(b, mArea.top, b, mArea.bottom, mPaint);
                mPaint.setColor(mRenderer.getYAxisColor());
                canvas.drawLine(mArea.left, mArea.bottom, mArea.right, mArea.bottom, mPaint);
            } else {
                canvas.drawLine(mArea.left, b, mArea.right, b, mPaint);
                mPaint.setColor(mRenderer.getYAxisColor());
                canvas.drawLine(mArea.left, mArea.top, mArea.left, mArea.bottom, mPaint);
            }
        }

        if (mRenderer.isShowLabels()) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(mRenderer.getXLabelsColor());
            mPaint.setTextSize(mRenderer.getLabelsTextSize());
            mPaint.setTextAlign(isVertical() ? Paint.Align.LEFT : Paint.Align.CENTER);
            for (Map.Entry<Double, String> label : mRenderer.getXTextLabels().entrySet()) {
                double x = label.getKey();
                if (x >= mMinX && x <= mMaxX && label.getValue().length() > 0) {
                    if (isVertical()) {
                        canvas.drawText(label.getValue(), mArea.left + 2, xPos(x) + mRenderer.getLabelsTextSize() / 2, mPaint);
                    } else {
                        canvas.drawText(label.getValue(), xPos(x), mArea.bottom - 2, mPaint);
                    }
                }
            }
        }
    }

    private void drawBars(Canvas canvas, XYSeries series, int seriesIndex, int seriesCount, double base) {
        float width = mRenderer.getBarWidth();
        if (width <= 0) {
            width = (float) (xLength() / (mMaxX - mMinX) / (1 + mRenderer.getBarSpacing()));
        }
        float offset = 0;
        if (mBarType == BarChart.Type.DEFAULT && seriesCount > 1) {
            // series side by side within one bar width
            width = width / seriesCount;
            offset = (seriesIndex - (seriesCount - 1) / 2f) * width;
        }
        mPaint.setStyle(Paint.Style.FILL);
        float b = yPos(base);
        for (int i = 0; i < series.getItemCount(); i++) {
            double y = series.getY(i);
            if (Math.abs(y) > Float.MAX_VALUE) {
                continue;
            }
            float center = xPos(series.getX(i)) + offset;
            float v = yPos(y);
            if (isVertical()) {
                canvas.drawRect(Math.min(b, v), center - width / 2, Math.max(b, v), center + width / 2, mPaint);
            } else {
                canvas.drawRect(center - width / 2, Math.min(b, v), center + width / 2, Math.max(b, v), mPaint);
            }
        }
    }

    private void drawLine(Canvas canvas, XYSeries series, float lineWidth) {
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(lineWidth);
        Path path = new Path();
        boolean started = false;
        for (int i = 0; i < series.getItemCount(); i++) {
            double y = series.getY(i);
            if (Math.abs(y) > Float.MAX_VALUE) {
                started = false;
                continue;
            }
            float px = isVertical() ? yPos(y) : xPos(series.getX(i));
            float py = isVertical() ? xPos(series.getX(i)) : yPos(y);
            if (started) {
                path.lineTo(px, py);
            } else {
                path.moveTo(px, py);
                started = true;
            }
        }
        canvas.drawPath(path, mPaint);
    }

    // dragging along the x axis moves the shown x range, within the pan limits
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the x range pans here; achartengine also pans y when that is enabled and supports
        // pinch zoom.
        if (!mRenderer.isPanXEnabled()) {
            return super.onTouchEvent(event);
        }
        float touch = isVertical() ? event.getY() : event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastTouch = touch;
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                computeRange();
                if (xLength() <= 0) {
                    return true;
                }
                double delta = (mLastTouch - touch) / xLength() * (mMaxX - mMinX);
                double minX = mMinX + delta;
                double maxX = mMaxX + delta;
                double[] limits = mRenderer.getPanLimits();
                if (limits != null && limits[1] > limits[0]) {
                    if (minX < limits[0]) {
                        maxX += limits[0] - minX;
                        minX = limits[0];
                    }
                    if (maxX > limits[1]) {
                        minX -= maxX - limits[1];
                        maxX = limits[1];
                    }
                }
                mLastTouch = touch;
                if (minX != mMinX) {
                    mRenderer.setRange(new double[]{minX, maxX, mMinY, mMaxY});
                    invalidate();
                    for (PanListener listener : mPanListeners) {
                        listener.panApplied();
                    }
                }
                return true;
            default:
                return true;
        }
    }
}

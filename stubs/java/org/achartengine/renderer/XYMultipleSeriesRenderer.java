// Stand-in for org.achartengine.renderer.XYMultipleSeriesRenderer (achartengine).
package org.achartengine.renderer;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class XYMultipleSeriesRenderer {

    // HORIZONTAL: x runs left to right; VERTICAL: the chart turned a quarter, x runs top to bottom.
    public enum Orientation {
        HORIZONTAL, VERTICAL
    }

    private final List<XYSeriesRenderer> mSeriesRenderers = new ArrayList<XYSeriesRenderer>();
    private final Map<Double, String> mXTextLabels = new TreeMap<Double, String>();
    private boolean mAntialiasing = true;
    private int mBackgroundColor = Color.TRANSPARENT;
    private int mMarginsColor = Color.TRANSPARENT;
    private int[] mMargins = new int[]{20, 30, 10, 20};
    private boolean mShowLegend = true;
    private boolean mZoomButtonsVisible;
    private boolean mZoomXEnabled = true;
    private boolean mZoomYEnabled = true;
    private boolean mShowAxes = true;
    private int mXLabels = 5;
    private int mYLabels = 5;
    private boolean mShowGridX;
    private boolean mShowGridY;
    private int mXLabelsColor = Color.LTGRAY;
    private int mYAxisColor = Color.LTGRAY;
    private float mLabelsTextSize = 10;
    private boolean mShowLabels = true;
    private boolean mPanXEnabled = true;
    private boolean mPanYEnabled = true;
    private double[] mPanLimits;
    private float mBarWidth = -1;
    private double mBarSpacing = 0;
    private Orientation mOrientation = Orientation.HORIZONTAL;
    private double mMinX = Double.NaN;
    private double mMaxX = Double.NaN;
    private double mMinY = Double.NaN;
    private double mMaxY = Double.NaN;

    public void addSeriesRenderer(XYSeriesRenderer renderer) {
        mSeriesRenderers.add(renderer);
    }

    public int getSeriesRendererCount() {
        return mSeriesRenderers.size();
    }

    public XYSeriesRenderer getSeriesRendererAt(int index) {
        return mSeriesRenderers.get(index);
    }

    public void addXTextLabel(double x, String text) {
        mXTextLabels.put(x, text);
    }

    public Map<Double, String> getXTextLabels() {
        return mXTextLabels;
    }

    public void setAntialiasing(boolean antialiasing) {
        mAntialiasing = antialiasing;
    }

    public boolean isAntialiasing() {
        return mAntialiasing;
    }

    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    public void setMarginsColor(int color) {
        mMarginsColor = color;
    }

    public int getMarginsColor() {
        return mMarginsColor;
    }

    // top, left, bottom, right in pixels
    public void setMargins(int[] margins) {
        mMargins = margins;
    }

    public int[] getMargins() {
        return mMargins;
    }

    /**
     * The legend, zoom, label-count, grid and y-pan settings are only stored and nothing reads
     * them back, so unlike achartengine they change nothing that is drawn or how touches act.
     */
    public void setShowLegend(boolean showLegend) {
        mShowLegend = showLegend;
    }

    public void setZoomButtonsVisible(boolean visible) {
        mZoomButtonsVisible = visible;
    }

    public void setZoomEnabled(boolean enabledX, boolean enabledY) {
        mZoomXEnabled = enabledX;
        mZoomYEnabled = enabledY;
    }

    public void setShowAxes(boolean showAxes) {
        mShowAxes = showAxes;
    }

    public boolean isShowAxes() {
        return mShowAxes;
    }

    public void setXLabels(int xLabels) {
        mXLabels = xLabels;
    }

    public void setYLabels(int yLabels) {
        mYLabels = yLabels;
    }

    public void setShowGridX(boolean showGrid) {
        mShowGridX = showGrid;
    }

    public void setShowGridY(boolean showGrid) {
        mShowGridY = showGrid;
    }

    public void setXLabelsColor(int color) {
        mXLabelsColor = color;
    }

    public int getXLabelsColor() {
        return mXLabelsColor;
    }

    public void setYAxisColor(int color) {
        mYAxisColor = color;
    }

    public int getYAxisColor() {
        return mYAxisColor;
    }

    public void setLabelsTextSize(float textSize) {
        mLabelsTextSize = textSize;
    }

    public float getLabelsTextSize() {
        return mLabelsTextSize;
    }

    public void setShowLabels(boolean showLabels) {
        mShowLabels = showLabels;
    }

    public boolean isShowLabels() {
        return mShowLabels;
    }

    public void setPanEnabled(boolean enabledX, boolean enabledY) {
        mPanXEnabled = enabledX;
        mPanYEnabled = enabledY;
    }

    public boolean isPanXEnabled() {
        return mPanXEnabled;
    }

    // x-min, x-max, y-min, y-max that panning stays within
    public void setPanLimits(double[] panLimits) {
        mPanLimits = panLimits;
    }

    public double[] getPanLimits() {
        return mPanLimits;
    }

    public void setBarWidth(float barWidth) {
        mBarWidth = barWidth;
    }

    public float getBarWidth() {
        return mBarWidth;
    }

    // space between bars as a share of a bar's width
    public void setBarSpacing(double spacing) {
        mBarSpacing = spacing;
    }

    public double getBarSpacing() {
        return mBarSpacing;
    }

    public void setOrientation(Orientation orientation) {
        mOrientation = orientation;
    }

    public Orientation getOrientation() {
        return mOrientation;
    }

    // x-min, x-max, y-min, y-max
    public void setRange(double[] range) {
        mMinX = range[0];
        mMaxX = range[1];
        mMinY = range[2];
        mMaxY = range[3];
    }

    /**
     * Of the axis bounds, only the x maximum has its own setter in this stub; achartengine also
     * has setters for the x minimum and the y bounds.
     */
    public void setXAxisMax(double max) {
        mMaxX = max;
    }

    public double getXAxisMin() {
        return mMinX;
    }

    public double getXAxisMax() {
        return mMaxX;
    }

    public double getYAxisMin() {
        return mMinY;
    }

    public double getYAxisMax() {
        return mMaxY;
    }
}

// Stand-in for org.achartengine.renderer.XYSeriesRenderer (achartengine).
package org.achartengine.renderer;

import android.graphics.Color;

/**
 * Unlike achartengine's class, this stub does not extend SimpleSeriesRenderer.
 */
public class XYSeriesRenderer {

    private int mColor = Color.BLUE;
    private float mLineWidth = 1;
    private boolean mDisplayChartValues;

    public void setColor(int color) {
        mColor = color;
    }

    public int getColor() {
        return mColor;
    }

    public void setLineWidth(float lineWidth) {
        mLineWidth = lineWidth;
    }

    public float getLineWidth() {
        return mLineWidth;
    }

    public void setDisplayChartValues(boolean display) {
        mDisplayChartValues = display;
    }

}

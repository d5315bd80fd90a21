// Stand-in for org.achartengine.chart.BarChart (achartengine): only its Type is used.
package org.achartengine.chart;

public class BarChart {

    public enum Type {
        DEFAULT, STACKED
    }
}

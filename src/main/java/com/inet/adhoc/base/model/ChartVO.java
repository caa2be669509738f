package com.inet.adhoc.base.model;

/**
 * User choices of the Chart page: type and orientation. The chart shows the first sum per value of the
 * first group.
 */
public class ChartVO extends VO
{
    private static final long serialVersionUID = 1L;

    /**
     * The chart types.
     */
    public enum ChartType
    {
        Bar_2D, Bar_2D_Stacked, Bar_2D_Percent, Bar_3D, Bar_3D_Stacked, Bar_3D_Percent, Line, Line_Stacked, Line_Percent,
        Line_Marker, Line_Marker_Stacked, Line_Marker_Percent, Area_2D_Stacked, Area_2D_Percent, Area_3D_Stacked,
        Area_3D_Percent, Pie_2D, Pie_3D, Ring_2D, Ring_3D;
    }

    private ChartType         chartType;

    private boolean           horizontal;

    private ChartVO()
    {
    }

    public ChartVO( ChartType chartType, boolean horizontal )
    {
        this.chartType = chartType;
        this.horizontal = horizontal;
    }

    public ChartType getChartType()
    {
        return chartType;
    }

    public boolean isHorizontal()
    {
        return horizontal;
    }
}

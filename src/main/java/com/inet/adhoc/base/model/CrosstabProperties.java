package com.inet.adhoc.base.model;

/**
 * A pair of crosstab flags, one for the columns and one for the rows.
 */
public class CrosstabProperties extends VO
{
    private static final long  serialVersionUID  = 1L;

    public static final String SUPPRESS_IF_EMPTY = "SUPPRESS_IF_EMPTY", SUPPRESS_TOTALS = "SUPPRESS_TOTALS",
                    TOTALS_IN_HEADER = "TOTALS_IN_HEADER";

    private boolean            columns, rows;

    private CrosstabProperties()
    {
    }

    public CrosstabProperties( boolean columns, boolean rows )
    {
        this.columns = columns;
        this.rows = rows;
    }

    public boolean isColumns()
    {
        return columns;
    }

    public boolean isRows()
    {
        return rows;
    }
}

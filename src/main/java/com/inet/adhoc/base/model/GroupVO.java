package com.inet.adhoc.base.model;

/**
 * A group level on a field. A group on a date or time field groups by a time period.
 */
public class GroupVO extends VO
{
    private static final long serialVersionUID = 1L;

    /**
     * The sort order of the groups.
     */
    public enum SortOrder
    {
        Ascending, Descending, Original;

        public String getI18nKey()
        {
            return "SortOrder." + name();
        }
    }

    /**
     * The period a date or time group covers: the date periods, then Second and the time periods.
     */
    public enum TimePeriod
    {
        Day, Week, Month, Quarter, Year, Second, Minute, Hour;

        public String getI18nKey()
        {
            return "TimePeriod." + name();
        }
    }

    /**
     * How a time period group is labelled: by the start or by the end of its period.
     */
    public enum IntervalType
    {
        Start, End;

        public String getI18nKey()
        {
            return "IntervalType." + name();
        }
    }

    private FieldVO      field;

    private SortOrder    sortOrder    = SortOrder.Ascending;

    private TimePeriod   groupingByTimePeriod;

    private IntervalType intervalType = IntervalType.Start;

    private GroupVO()
    {
    }

    /**
     * @param field the grouped field
     */
    public GroupVO( FieldVO field )
    {
        setField( field );
    }

    public FieldVO getField()
    {
        return field;
    }

    /**
     * Sets the field; a time field gets a period from Second on, a date field Day if none is set.
     * @param field the field
     */
    public void setField( FieldVO field )
    {
        this.field = field;
        if( field != null && field.getValueType() == 10 && (groupingByTimePeriod == null || groupingByTimePeriod.compareTo( TimePeriod.Second ) < 0) )
        {
            groupingByTimePeriod = TimePeriod.Second;
        }
        else if( groupingByTimePeriod == null && containsDateTimeField() )
        {
            groupingByTimePeriod = TimePeriod.Day;
        }
    }

    /**
     * @return true if the field is a date (9), time (10) or date-time (15)
     */
    public boolean containsDateTimeField()
    {
        int type = field == null ? 0 : field.getValueType();
        return type == 9 || type == 10 || type == 15;
    }

    public SortOrder getSortOrder()
    {
        return sortOrder;
    }

    public void setSortOrder( SortOrder sortOrder )
    {
        this.sortOrder = sortOrder;
    }

    /**
     * @return the period of a date or time group, null for other fields
     */
    public TimePeriod getGroupingByTimePeriod()
    {
        return groupingByTimePeriod;
    }

    public void setGroupingByTimePeriod( TimePeriod groupingByTimePeriod )
    {
        this.groupingByTimePeriod = groupingByTimePeriod;
    }

    public IntervalType getIntervalType()
    {
        return intervalType;
    }

    public void setIntervalType( IntervalType intervalType )
    {
        this.intervalType = intervalType;
    }
}

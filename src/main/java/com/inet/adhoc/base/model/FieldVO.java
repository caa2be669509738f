package com.inet.adhoc.base.model;

/**
 * A column of a table source. Value types (the engine's numbering): 6 number, 7 currency, 8 boolean,
 * 9 date, 10 time, 11 string, 15 date-time, -10 binary, -1 unknown.
 */
public class FieldVO extends VO
{
    private static final long serialVersionUID = 1L;

    private String            tableSourceName, name;

    private int               valueType;

    private FieldVO()
    {
    }

    /**
     * @param tableSourceName the alias of the table source
     * @param name the column name
     * @param valueType the value type
     */
    public FieldVO( String tableSourceName, String name, int valueType )
    {
        this.tableSourceName = tableSourceName;
        this.name = name;
        this.valueType = valueType;
    }

    /**
     * @return the alias of the table source
     */
    public String getTableSourceName()
    {
        return tableSourceName;
    }

    /**
     * @return the column name
     */
    public String getName()
    {
        return name;
    }

    public int getValueType()
    {
        return valueType;
    }

    /**
     * @param dataViewMode true: the column name alone; false: alias.column
     * @return the name to show
     */
    public String getDisplayName( boolean dataViewMode )
    {
        return dataViewMode || tableSourceName == null ? name : tableSourceName + '.' + name;
    }

    @Override
    public String toString()
    {
        return getDisplayName( false );
    }
}

package com.inet.adhoc.base.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * User choices of the Crosstab page: column groups, row groups, sums and the flags per
 * CrosstabProperties key.
 */
public class CrosstabVO extends VO
{
    private static final long               serialVersionUID = 1L;

    private List<GroupVO>                   columns          = new ArrayList<>();

    private List<GroupVO>                   rows             = new ArrayList<>();

    private List<SumVO>                     sums             = new ArrayList<>();

    private Map<String, CrosstabProperties> properties       = new LinkedHashMap<>();

    /**
     * @return a deep copy
     */
    public CrosstabVO copy()
    {
        return (CrosstabVO)deepCopy();
    }

    public List<GroupVO> getColumns()
    {
        return columns;
    }

    public List<GroupVO> getRows()
    {
        return rows;
    }

    public List<SumVO> getSums()
    {
        return sums;
    }

    /**
     * @param key one of the keys of CrosstabProperties
     * @param value the flags
     */
    public void setCrosstabProperties( String key, CrosstabProperties value )
    {
        properties.put( key, value );
    }

    /**
     * @param key one of the keys of CrosstabProperties
     * @return the flags or null
     */
    public CrosstabProperties getCrosstabProperties( String key )
    {
        return properties.get( key );
    }
}

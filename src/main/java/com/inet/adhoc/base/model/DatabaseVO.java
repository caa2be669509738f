package com.inet.adhoc.base.model;

import java.util.List;

/**
 * Page data of the linking page: the table sources of a data source.
 */
public class DatabaseVO extends VO
{
    private static final long   serialVersionUID = 1L;

    private String              datasourceName;

    private List<TableSourceVO> tableSourceList;

    private boolean             oracle;

    private DatabaseVO()
    {
    }

    /**
     * @param datasourceName the name of the data source
     * @param tableSourceList its tables, views and procedures
     * @param oracle true for an Oracle database (grouped by schema first)
     */
    public DatabaseVO( String datasourceName, List<TableSourceVO> tableSourceList, boolean oracle )
    {
        this.datasourceName = datasourceName;
        this.tableSourceList = tableSourceList;
        this.oracle = oracle;
    }

    public String getDatasourceName()
    {
        return datasourceName;
    }

    public List<TableSourceVO> getTableSourceList()
    {
        return tableSourceList;
    }

    /**
     * @return true if there is no table source
     */
    public boolean isEmpty()
    {
        return tableSourceList == null || tableSourceList.isEmpty();
    }

    public boolean isOracle()
    {
        return oracle;
    }
}

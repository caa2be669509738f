package com.inet.adhoc.base.model;

import java.util.ArrayList;
import java.util.List;

/**
 * User choices of the linking page: the table sources and the joins between them.
 */
public class JoinListVO extends VO
{
    private static final long   serialVersionUID = 1L;

    private List<TableSourceVO> tableSourceList  = new ArrayList<>();

    private List<JoinVO>        joinList         = new ArrayList<>();

    public void addTableSource( TableSourceVO source )
    {
        tableSourceList.add( source );
    }

    public void addJoin( JoinVO join )
    {
        joinList.add( join );
    }

    public List<TableSourceVO> getTableSourceList()
    {
        return tableSourceList;
    }

    public List<JoinVO> getJoinList()
    {
        return joinList;
    }
}

package com.inet.adhoc.base.model;

import java.util.List;

/**
 * A list of value objects as one VO.
 * @param <T> the type of the elements
 */
public class VOList<T extends VO> extends VO
{
    private static final long serialVersionUID = 1L;

    private List<T>           voList;

    public VOList()
    {
    }

    public VOList( List<T> voList )
    {
        this.voList = voList;
    }

    public List<T> getVOList()
    {
        return voList;
    }

    public void setVOList( List<T> voList )
    {
        this.voList = voList;
    }

    /**
     * @return the count of elements, 0 for a null list
     */
    public int getSize()
    {
        return voList == null ? 0 : voList.size();
    }
}

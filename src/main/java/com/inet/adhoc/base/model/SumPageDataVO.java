package com.inet.adhoc.base.model;

import java.util.List;

/**
 * Page data of the Summary page.
 */
public class SumPageDataVO extends VO
{
    private static final long serialVersionUID = 1L;

    private List<FieldVO>     fields;

    private SumPageDataVO()
    {
    }

    /**
     * @param fields the fields that can be summarized
     */
    public SumPageDataVO( List<FieldVO> fields )
    {
        this.fields = fields;
    }

    public List<FieldVO> getFields()
    {
        return fields;
    }
}

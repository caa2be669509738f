package com.inet.adhoc.base.model.filter;

import com.inet.adhoc.base.model.VO;

/**
 * The values of a filter expression: a String, a Number, a Boolean or a Date each.
 */
public class ExprValue extends VO
{
    private static final long serialVersionUID = 1L;

    private Object            value1, value2;

    public ExprValue()
    {
    }

    public ExprValue( Object value1, Object value2 )
    {
        this.value1 = value1;
        this.value2 = value2;
    }

    public Object getValue1()
    {
        return value1;
    }

    public void setValue1( Object value1 )
    {
        this.value1 = value1;
    }

    public Object getValue2()
    {
        return value2;
    }

    public void setValue2( Object value2 )
    {
        this.value2 = value2;
    }
}

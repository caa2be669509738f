/*
 * Wraps one int. VO writes it as the value attribute, and XMLUtils.parse maps int to Integer when
 * reading.
 */
package com.inet.adhoc.base.xml;

import com.inet.adhoc.base.model.VO;

/**
 * An int as XML: {@code <XMLSerializableInt value="3"/>}.
 */
public class XMLSerializableInt extends VO
{
    private static final long serialVersionUID = 1L;

    private int value;

    public XMLSerializableInt()
    {
    }

    public XMLSerializableInt( int value )
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }
}

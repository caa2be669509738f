/*
 * Wraps one String. VO writes it as the value attribute and omits it when null, so reading leaves
 * the value null.
 */
package com.inet.adhoc.base.xml;

import com.inet.adhoc.base.model.VO;

/**
 * A String as XML: {@code <XMLSerializableString value="..."/>}.
 */
public class XMLSerializableString extends VO
{
    private static final long serialVersionUID = 1L;

    private String value;

    public XMLSerializableString()
    {
    }

    public XMLSerializableString( String value )
    {
        this.value = value;
    }

    public String getValue()
    {
        return value;
    }
}

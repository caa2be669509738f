/*
 * Wraps one boolean. VO's reflection writes it as the value attribute and reads it back through
 * XMLUtils.parse.
 */
package com.inet.adhoc.base.xml;

import com.inet.adhoc.base.model.VO;

/**
 * A boolean as XML: {@code <XMLSerializableBoolean value="true"/>}.
 */
public class XMLSerializableBoolean extends VO
{
    private static final long serialVersionUID = 1L;

    private boolean value;

    public XMLSerializableBoolean()
    {
    }

    public XMLSerializableBoolean( boolean value )
    {
        this.value = value;
    }

    public boolean getValue()
    {
        return value;
    }
}

/*
 * Writes Properties as entry children directly under its own element. Without this override, VO
 * would wrap the field in an extra child element named value.
 */
package com.inet.adhoc.base.xml;

import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.inet.adhoc.base.model.VO;

/**
 * Properties as XML: {@code <XMLSerializableProperties><entry key="k" value="v"/>...</XMLSerializableProperties>}.
 */
public class XMLSerializableProperties extends VO
{
    private static final long serialVersionUID = 1L;

    private Properties value;

    public XMLSerializableProperties()
    {
        // Starts with empty Properties, so getValue is not null before any read.
        this( new Properties() );
    }

    public XMLSerializableProperties( Properties value )
    {
        this.value = value;
    }

    public Properties getValue()
    {
        return value;
    }

    @Override
    public Element getXMLElement( Document doc )
    {
        Element element = doc.createElement( getClass().getSimpleName() );
        // writeContent walks stringPropertyNames, so entries whose key or value is not a String
        // are not written.
        XMLUtils.writeContent( doc, element, value );
        return element;
    }

    @Override
    public void readXMLElement( Element element )
    {
        // Replaces the held Properties with a fresh one; if a key appears twice, the last entry
        // wins.
        value = (Properties)XMLUtils.readContent( element, Properties.class );
    }
}

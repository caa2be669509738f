/*
 * Wraps a byte array and writes it as Base64 text. The reflective VO form cannot write it:
 * XMLUtils.tagOf has no name for an array type.
 */
package com.inet.adhoc.base.xml;

import java.util.Base64;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.inet.adhoc.base.model.VO;

/**
 * Bytes as XML: {@code <XMLSerializableBytes>base64</XMLSerializableBytes>}.
 */
public class XMLSerializableBytes extends VO
{
    private static final long serialVersionUID = 1L;

    private byte[] value;

    public XMLSerializableBytes()
    {
    }

    public XMLSerializableBytes( byte[] value )
    {
        this.value = value;
    }

    public byte[] getValue()
    {
        return value;
    }

    @Override
    public Element getXMLElement( Document doc )
    {
        Element element = doc.createElement( getClass().getSimpleName() );
        if( value != null )
        {
            // A null array yields an empty element.
            element.setTextContent( Base64.getEncoder().encodeToString( value ) );
        }
        return element;
    }

    @Override
    public void readXMLElement( Element element )
    {
        // An empty element decodes to an empty array, not null. The MIME decoder skips line breaks
        // in the text.
        value = Base64.getMimeDecoder().decode( element.getTextContent().trim() );
    }
}

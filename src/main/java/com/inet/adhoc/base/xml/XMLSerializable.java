package com.inet.adhoc.base.xml;

import java.io.Serializable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An object that writes itself as one XML element (tag: its simple class name) and reads itself back.
 */
public interface XMLSerializable extends Serializable
{
    /**
     * @param doc the document that creates the element
     * @return the element holding this object
     */
    Element getXMLElement( Document doc );

    /**
     * @param element an element written by getXMLElement
     */
    void readXMLElement( Element element );
}

package com.inet.adhoc.io;

import com.inet.adhoc.base.xml.XMLSerializable;
import com.inet.adhoc.base.xml.XMLUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A request as XML:
 * {@code <request command="GetPageData" designer="false"><property key="pageType"><XMLSerializableString value="Datasource"/></property></request>}
 */
public class Request implements IRequest
{
    private Command                                command;

    private HashMap<String, XMLSerializable>       properties = new HashMap<>();

    private boolean                                designer;

    public Request()
    {
    }

    /**
     * @param command the command
     */
    public Request( Command command )
    {
        this.command = command;
    }

    @Override
    public Command getCommand()
    {
        return command;
    }

    @Override
    public HashMap<String, XMLSerializable> getProperties()
    {
        return properties;
    }

    /**
     * Sets one property.
     * @param key the key
     * @param value the value, can be null
     * @return this
     */
    public Request put( String key, XMLSerializable value )
    {
        properties.put( key, value );
        return this;
    }

    @Override
    public boolean isRemoteDesignerRequest()
    {
        return designer;
    }

    public void setRemoteDesignerRequest( boolean designer )
    {
        this.designer = designer;
    }

    /**
     * Reads a request element.
     * @param element the element
     * @throws IllegalArgumentException if the command or a value is unknown
     */
    public void readXMLElement( Element element )
    {
        command = Command.valueOf( element.getAttribute( "command" ) );
        designer = Boolean.parseBoolean( element.getAttribute( "designer" ) );
        properties = readProperties( element );
    }

    /**
     * @param doc the document
     * @return the request element
     */
    public Element getXMLElement( Document doc )
    {
        Element element = doc.createElement( "request" );
        element.setAttribute( "command", command.name() );
        element.setAttribute( "designer", Boolean.toString( designer ) );
        writeProperties( doc, element, properties );
        return element;
    }

    /**
     * Writes each property as {@code <property key="...">value element</property>}.
     */
    static void writeProperties( Document doc, Element parent, Map<String, XMLSerializable> properties )
    {
        for( Map.Entry<String, XMLSerializable> e : properties.entrySet() )
        {
            Element prop = doc.createElement( "property" );
            prop.setAttribute( "key", e.getKey() );
            prop.appendChild( XMLUtils.toElement( doc, e.getValue() ) );
            parent.appendChild( prop );
        }
    }

    static HashMap<String, XMLSerializable> readProperties( Element parent )
    {
        HashMap<String, XMLSerializable> map = new HashMap<>();
        for( Element prop : XMLUtils.childElements( parent ) )
        {
            if( prop.getTagName().equals( "property" ) )
            {
                List<Element> value = XMLUtils.childElements( prop );
                map.put( prop.getAttribute( "key" ), value.isEmpty() ? null : XMLUtils.fromElement( value.get( 0 ) ) );
            }
        }
        return map;
    }
}

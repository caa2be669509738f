package com.inet.adhoc.io;

import com.inet.adhoc.base.xml.XMLSerializable;
import com.inet.adhoc.io.IRequest.Command;

import java.util.HashMap;
import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An answer with properties:
 * {@code <response command="GetPageData"><property key="pageData">...</property>...</response>}
 */
public class Response implements IResponse
{
    private Command                                command;

    private HashMap<String, XMLSerializable>       properties = new HashMap<>();

    /**
     * @param request the request answered, can be null
     */
    public Response( IRequest request )
    {
        command = request != null ? request.getCommand() : null;
    }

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
     * @param key the key
     * @return the value or null
     */
    public XMLSerializable get( String key )
    {
        return properties.get( key );
    }

    /**
     * @param key the key
     * @param value the value, can be null
     * @return this
     */
    public Response put( String key, XMLSerializable value )
    {
        properties.put( key, value );
        return this;
    }

    @Override
    public Element getXMLElement( Document doc, Locale locale )
    {
        Element element = doc.createElement( "response" );
        if( command != null )
        {
            element.setAttribute( "command", command.name() );
        }
        Request.writeProperties( doc, element, properties );
        return element;
    }

    /**
     * Reads a response element, as a remote client does.
     * @param element the element
     */
    public void readXMLElement( Element element )
    {
        command = element.hasAttribute( "command" ) ? Command.valueOf( element.getAttribute( "command" ) ) : null;
        properties = Request.readProperties( element );
    }
}

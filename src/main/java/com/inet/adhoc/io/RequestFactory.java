/*
 * Builds each protocol request as a new Request carrying one Command and its properties under the
 * IRequest keys. Plain values are wrapped in XML-serializable holders: page types by their enum
 * name, names and VL command names as strings, the chunk as an int, the export properties and the
 * upload bytes. No request is marked as coming from a remote designer, because that flag keeps its
 * default of false.
 */
package com.inet.adhoc.io;

import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.base.xml.XMLSerializable;
import com.inet.adhoc.base.xml.XMLSerializableBytes;
import com.inet.adhoc.base.xml.XMLSerializableInt;
import com.inet.adhoc.base.xml.XMLSerializableProperties;
import com.inet.adhoc.base.xml.XMLSerializableString;
import com.inet.adhoc.io.IRequest.Command;

import java.util.Properties;

/**
 * The request factory.
 */
public class RequestFactory implements IRequestFactory
{
    @Override
    public IRequest getPageData( PageType page )
    {
        // The page is stored by its enum name, so a null page throws NullPointerException here.
        return new Request( Command.GetPageData ).put( IRequest.KEY_PAGE_TYPE, new XMLSerializableString( page.name() ) );
    }

    @Override
    public IRequest setUserChoices( PageType page, VO choices )
    {
        // The choices object is stored as it is, without a wrapper.
        return new Request( Command.SetUserChoices ).put( IRequest.KEY_PAGE_TYPE, new XMLSerializableString( page.name() ) )
                        .put( IRequest.KEY_USER_CHOICES, choices );
    }

    @Override
    public IRequest render( Properties exportProperties )
    {
        return new Request( Command.Render ).put( IRequest.KEY_EXPORT_PROPERTIES, new XMLSerializableProperties( exportProperties ) );
    }

    @Override
    public IRequest getPage( int chunk )
    {
        // The chunk number is passed on unchecked.
        return new Request( Command.GetPage ).put( IRequest.KEY_CHUNK, new XMLSerializableInt( chunk ) );
    }

    @Override
    public IRequest vlRequest( String command, XMLSerializable arg )
    {
        // The argument is stored as given, so a null arg still creates the VL_ARG key with a null
        // value.
        return new Request( Command.VLRequest ).put( IRequest.KEY_VL_CMD, new XMLSerializableString( command ) ).put( IRequest.KEY_VL_ARG, arg );
    }

    @Override
    public IRequest saveReport( String name )
    {
        return new Request( Command.SaveReport ).put( IRequest.KEY_NAME, new XMLSerializableString( name ) );
    }

    @Override
    public IRequest upload( String name, byte[] data )
    {
        // The byte array is handed to XMLSerializableBytes as it is.
        return new Request( Command.Upload ).put( IRequest.KEY_NAME, new XMLSerializableString( name ) ).put( IRequest.KEY_DATA,
                                                                                                              new XMLSerializableBytes( data ) );
    }
}

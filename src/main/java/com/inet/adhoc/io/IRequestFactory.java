package com.inet.adhoc.io;

import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.base.xml.XMLSerializable;

import java.util.Properties;

/**
 * Creates the requests the wizard, the viewer and the linking client send.
 */
public interface IRequestFactory
{
    IRequest getPageData( PageType page );

    IRequest setUserChoices( PageType page, VO choices );

    /**
     * @param exportProperties export_fmt, prompt values prompt&lt;Name&gt; and options
     */
    IRequest render( Properties exportProperties );

    IRequest getPage( int chunk );

    /**
     * @param command the name of a VLCommandClient.Command
     * @param arg its argument or null
     */
    IRequest vlRequest( String command, XMLSerializable arg );

    IRequest saveReport( String name );

    /**
     * @param data the XML of a report definition
     */
    IRequest upload( String name, byte[] data );
}

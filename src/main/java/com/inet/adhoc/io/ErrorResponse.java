package com.inet.adhoc.io;

import com.inet.adhoc.base.i18n.ErrorCodes;
import com.inet.adhoc.base.i18n.Msg;

import java.util.Locale;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An error answer:
 * {@code <error command="GetPageData" code="noDatasource" type="0"><message>localized text</message></error>}
 */
public class ErrorResponse extends Response
{
    private final ErrorCodes code;

    private final Object     detail;

    private final Locale     locale;

    private int              type;

    /**
     * An internal error.
     * @param request the request, can be null
     * @param th the cause
     */
    public ErrorResponse( IRequest request, Throwable th )
    {
        this( request, th.getMessage() != null ? th.getMessage() : th.toString(), ErrorCodes.internalError, null );
    }

    /**
     * @param request the request, can be null
     * @param detail a detail appended to the message, can be null
     * @param code the error code
     * @param locale the locale of the message, null: the locale of the XML
     */
    public ErrorResponse( IRequest request, Object detail, ErrorCodes code, Locale locale )
    {
        super( request );
        this.detail = detail;
        this.code = code;
        this.locale = locale;
    }

    public ErrorCodes getErrorCode()
    {
        return code;
    }

    /**
     * @param type how a client shows the error: 0 a failure, 1 a refusal by licence or rights
     */
    public void setType( int type )
    {
        this.type = type;
    }

    /**
     * @param loc the locale if none was given
     * @return the localized message with the detail
     */
    public String getMessage( Locale loc )
    {
        String msg = Msg.getMsg( locale != null ? locale : loc, code.getI18nKey() );
        return detail != null ? msg + " " + detail : msg;
    }

    @Override
    public Element getXMLElement( Document doc, Locale loc )
    {
        Element element = doc.createElement( "error" );
        if( getCommand() != null )
        {
            element.setAttribute( "command", getCommand().name() );
        }
        element.setAttribute( "code", code.name() );
        element.setAttribute( "type", Integer.toString( type ) );
        Element message = doc.createElement( "message" );
        message.setTextContent( getMessage( loc ) );
        element.appendChild( message );
        return element;
    }
}

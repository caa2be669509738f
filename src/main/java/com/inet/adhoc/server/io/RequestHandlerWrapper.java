/*
 * Checks the ad hoc permission, then either serves a chunk of the last rendering or renders the
 * model anew. Render opens a connection from the builder's request handler, builds the engine on
 * it and runs it with the export properties. The result is kept in a field for later GetPage
 * calls, so GetPage only returns data after a Render has succeeded. If the engine needs prompt
 * values, their names, types and defaults go back as a normal answer, not an error. The method is
 * synchronized, so a render and a page request never use the kept result at the same time.
 */
package com.inet.adhoc.server.io;

import com.inet.adhoc.base.i18n.ErrorCodes;
import com.inet.adhoc.base.model.VOList;
import com.inet.adhoc.base.xml.XMLSerializable;
import com.inet.adhoc.base.xml.XMLSerializableBoolean;
import com.inet.adhoc.base.xml.XMLSerializableBytes;
import com.inet.adhoc.base.xml.XMLSerializableInt;
import com.inet.adhoc.base.xml.XMLSerializableProperties;
import com.inet.adhoc.base.xml.XMLSerializableString;
import com.inet.adhoc.io.ErrorResponse;
import com.inet.adhoc.io.IRequest;
import com.inet.adhoc.io.IResponse;
import com.inet.adhoc.io.Response;
import com.inet.adhoc.io.ResponseException;
import com.inet.adhoc.server.RequestHandlerBuilder;
import com.inet.adhoc.server.cache.CacheManager.CacheHandle;
import com.inet.adhoc.server.cache.impl.permissions.WebPermissions;
import com.inet.adhoc.server.cache.intf.IPermission;
import com.inet.adhoc.viewer.AdHocRenderDataCommunicatorImpl;
import com.inet.report.engine.Engine;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Runs Render and GetPage for a handler: the builder makes the engine report from the model, the
 * result is kept for the page requests.
 */
public class RequestHandlerWrapper
{
    /**
     * Gives the request handler that opens the connection, and builds a new engine for each
     * render.
     */
    private final RequestHandlerBuilder builder;

    /**
     * Used only when there is no cache handle; the handle's permission takes precedence.
     */
    private final IPermission           permission;

    /**
     * Can be replaced through setCacheHandle, so a permission check uses the permission of the
     * current handle.
     */
    private CacheHandle                 handle;

    /**
     * Result of the last successful render. It is null before the first Render and after a render
     * that failed or asked for prompts.
     */
    private Engine.Result               result;

    public RequestHandlerWrapper( RequestHandlerBuilder builder, CacheHandle handle, IPermission permission )
    {
        this.builder = builder;
        this.handle = handle;
        this.permission = permission;
    }

    void setCacheHandle( CacheHandle handle )
    {
        this.handle = handle;
    }

    /**
     * Answers Render (page count, chunk count, title, page limit flag; or the prompts still needed) and
     * GetPage (the bytes of a chunk of the last rendering, none past the last).
     * @param request the request
     * @return the answer
     * @throws ResponseException if the request fails
     */
    synchronized IResponse handleRenderRequest( IRequest request ) throws ResponseException
    {
        // a refreshed session's handle carries the permission of the current factory
        IPermission current = handle != null ? handle.getPermission() : permission;
        // A null permission means no check, so the request goes through.
        if( current != null && !current.isAllowed( WebPermissions.PERMISSION_ADHOC ) )
        {
            ErrorResponse error = new ErrorResponse( request, null, ErrorCodes.forbidden, null );
            error.setType( 1 );
            throw new ResponseException( error );
        }
        Response response = new Response( request );
        if( request.getCommand() == IRequest.Command.GetPage )
        {
            XMLSerializable chunk = request.getProperties().get( IRequest.KEY_CHUNK );
            // GetPage without an integer chunk, or before any successful Render, gives a null
            // here. The answer then has no KEY_DATA entry, and the communicator's getPage turns
            // that into null.
            byte[] data = result != null && chunk instanceof XMLSerializableInt ? result.getChunk( ( (XMLSerializableInt)chunk ).getValue() ) : null;
            return data == null ? response : response.put( AdHocRenderDataCommunicatorImpl.KEY_DATA, new XMLSerializableBytes( data ) );
        }
        XMLSerializable props = request.getProperties().get( IRequest.KEY_EXPORT_PROPERTIES );
        // Cleared first, so a render that fails or asks for prompts leaves no older chunks for
        // GetPage to serve.
        result = null;
        // The connection is closed after execute, and also when prompts are required or an error
        // is thrown.
        try( Connection con = builder.getRequestHandler().connect( request ) )
        {
            // Export properties that are missing or of another type become an empty Properties.
            result = builder.build( con ).execute( props instanceof XMLSerializableProperties ? ( (XMLSerializableProperties)props ).getValue() : new Properties() );
        }
        catch( Engine.PromptsRequiredException ex )
        {
            List<XMLSerializableProperties> prompts = new ArrayList<>();
            for( Engine.Prompt p : ex.getPrompts() )
            {
                Properties pp = new Properties();
                pp.setProperty( "name", p.getName() );
                pp.setProperty( "type", Integer.toString( p.getValueType() ) );
                // Defaults are numbered from 0 with no gaps, because the communicator reads them
                // until the first missing index; two defaults give default.0 and default.1.
                for( int i = 0; i < p.getDefaultValues().size(); i++ )
                {
                    // String.valueOf turns a null default into the text "null".
                    pp.setProperty( "default." + i, String.valueOf( p.getDefaultValues().get( i ) ) );
                }
                prompts.add( new XMLSerializableProperties( pp ) );
            }
            return response.put( AdHocRenderDataCommunicatorImpl.KEY_PROMPTS, new VOList<>( prompts ) );
        }
        catch( ResponseException ex )
        {
            // Passed on unchanged, so the general catch below doesn't wrap it as renderFailed.
            throw ex;
        }
        catch( Exception ex )
        {
            // Uses toString when the exception has no message, so the error always carries some
            // text.
            throw new ResponseException( new ErrorResponse( request, ex.getMessage() != null ? ex.getMessage() : ex.toString(), ErrorCodes.renderFailed, null ) );
        }
        // Reached only after a successful execute, so result is not null here.
        response.put( AdHocRenderDataCommunicatorImpl.KEY_PAGE_COUNT, new XMLSerializableInt( result.getPageCount() ) );
        response.put( AdHocRenderDataCommunicatorImpl.KEY_CHUNK_COUNT, new XMLSerializableInt( result.getChunkCount() ) );
        response.put( AdHocRenderDataCommunicatorImpl.KEY_TITLE, new XMLSerializableString( result.getTitle() ) );
        return response.put( AdHocRenderDataCommunicatorImpl.KEY_PAGE_LIMIT, new XMLSerializableBoolean( result.isPageLimitExceeded() ) );
    }
}

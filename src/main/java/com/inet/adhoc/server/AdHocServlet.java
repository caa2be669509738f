/*
 * The servlet serves the ad hoc API at /api/adhoc and keeps one request handler per HTTP session,
 * created by the request handler factory. It first requires a logged-in user and either shared
 * access to the ad hoc interface or the remote data sources permission. A POST body is parsed as
 * XML into a Request, checked per command by isRequestAllowed, passed to the session handler, and
 * the response is written back as XML; a GET gets a 404 page, or a 503 page when the service is
 * off. The factory and the servlet path resolver can arrive in either order: init gives the
 * resolver to a factory it already has, or keeps it until setFactory supplies one.
 */
package com.inet.adhoc.server;

import com.inet.adhoc.base.AHBaseUtils;
import com.inet.adhoc.base.i18n.ErrorCodes;
import com.inet.adhoc.base.i18n.Msg;
import com.inet.adhoc.base.xml.XMLSerializableString;
import com.inet.adhoc.io.ErrorResponse;
import com.inet.adhoc.io.IPathResolver;
import com.inet.adhoc.io.IRequest;
import com.inet.adhoc.io.IRequestHandler;
import com.inet.adhoc.io.IRequestHandlerFactory;
import com.inet.adhoc.io.IResponse;
import com.inet.adhoc.io.Request;
import com.inet.adhoc.io.ResponseException;
import com.inet.adhoc.server.cache.impl.permissions.WebPermissions;
import com.inet.adhoc.server.visualdb.VLCommandClient;
import com.inet.http.PluginServlet;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.report.BaseUtils;
import com.inet.report.util.DesignerCCBridge;
import com.inet.shared.servlet.ServletUtils;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.management.ServiceNotFoundException;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A servlet to send and receive data from adhoc.
 */
@SuppressWarnings( "serial")
public class AdHocServlet extends HttpServlet implements PluginServlet
{

    /**
     * Factory for per-session handlers; null until init finds a static instance or setFactory is
     * called, and while null any session without a handler fails as service inactive.
     */
    private IRequestHandlerFactory requestHandlerFactory;
    /**
     * Resolver built in init when no factory was available yet; setFactory passes it on so the
     * factory still learns the servlet's real path.
     */
    private ServletPathResolver pendingPathResolver;

    /**
     * Creates the Ad Hoc servlet.
     */
    public AdHocServlet()
    {
        super();
    }

    /**
     * (non-Javadoc)
     *
     * @see com.inet.http.PluginServlet#getPathSpec()
     */
    @SuppressWarnings( "nullness" )
    @Override
    @Nonnull
    public String getPathSpec()
    {
        return "/api/adhoc";
    }

    /**
     * (non-Javadoc)
     *
     * @see javax.servlet.GenericServlet#init(javax.servlet.ServletConfig)
     */
    @SuppressWarnings( "all")
    @Override
    public void init( ServletConfig config ) throws ServletException
    {
        super.init( config );

        // A factory given through setFactory before init wins over the static instance.
        IRequestHandlerFactory factory = requestHandlerFactory != null ? requestHandlerFactory : IRequestHandlerFactory.getStaticInstance();
        ServletPathResolver resolver = new ServletPathResolver( getServletContext() );

        if( factory != null )
        {
            requestHandlerFactory = factory;
            // Lets the factory recompute its internal template directory from the servlet
            // context's real path; the factory ignores a resolver whose real path has not changed.
            requestHandlerFactory.updatePathResovler( resolver );
        }
        else
        {
            pendingPathResolver = resolver;
        }
    }

    /**
     * Sets the factory for handling requests. Must be called before any requests are executed.
     *
     * @param factory the factory
     */
    public void setFactory( IRequestHandlerFactory factory )
    {
        requestHandlerFactory = factory;
        if( pendingPathResolver != null )
        {
            // Covers init running before setFactory; if setFactory runs first, init picks up the
            // factory itself and pendingPathResolver stays null.
            requestHandlerFactory.updatePathResovler( pendingPathResolver );
        }
    }

    /**
     * (non-Javadoc)
     *
     * @see javax.servlet.http.HttpServlet#service(javax.servlet.http.HttpServletRequest,
     *      javax.servlet.http.HttpServletResponse)
     */
    @SuppressWarnings( "deprecation")
    @Override
    public void service( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
    {
        // Anonymous callers are rejected before any session is created, and the exception is
        // thrown outside the try, so it is not turned into an error page here.
        if( UserManager.getInstance().getCurrentUserAccountID() == null )
        {
            throw new AccessDeniedException();
        }

        try
        {
            HttpSession session = request.getSession( true );

            // Shared access to the ad hoc interface lets the request in; without it only the
            // remote data sources permission does, and isRequestAllowed still checks each command
            // afterwards.
            if( !SystemPermissionChecker.checkSharedAccess( "interface_adhoc" ) )
            {
                if( !SystemPermissionChecker.checkAccess( WebPermissions.PERMISSION_REMOTEDATASOURCES ) )
                {
                    writeErrorPage( request.getLocale(), response, ErrorStatus.forbidden );
                    return;
                }
            }

            // Fetched before the method branch, so even a GET creates the session handler, and a
            // missing factory ends as the 503 page through the ServiceNotFoundException catch.
            IRequestHandler rh = getSessionRequestHandler( session, request.getLocale() );
            if( "GET".equalsIgnoreCase( request.getMethod() ) )
            {
                // The API only takes POST, so a running service answers GET with the standard
                // not-found page; a missing or disabled service gets the 503 page instead.
                if( requestHandlerFactory != null && requestHandlerFactory.isServiceEnabled() )
                {
                    response.setContentType( "text/html" );
                    response.setStatus( HttpServletResponse.SC_NOT_FOUND );
                    ServletUtils.sendFileNotExist( request, response );
                    return;
                }
                throw new ServiceNotFoundException();
            }
            else if( "POST".equalsIgnoreCase( request.getMethod() ) )
            {
                DocumentBuilder documentBuilder = AHBaseUtils.getDocumentBuilderFactory().newDocumentBuilder();
                Document doc = documentBuilder.parse( request.getInputStream() );
                Element root = doc.getDocumentElement();
                Request adhocRequest = new Request();
                adhocRequest.readXMLElement( root );
                // Checked only after parsing because the decision depends on the command and its
                // properties.
                if( !isRequestAllowed( adhocRequest ) )
                {
                    writeErrorPage( request.getLocale(), response, ErrorStatus.forbidden );
                    return;
                }
                IResponse adhocResponse;
                // Remote designer requests need the plus version; without it an ErrorResponse with
                // plusVersionRequired is sent as a normal XML reply with status 200, not as an
                // error page.
                if( adhocRequest.isRemoteDesignerRequest() && !DesignerCCBridge.isPlusVersion() )
                {
                    adhocResponse = new ErrorResponse( adhocRequest, null, ErrorCodes.plusVersionRequired, request.getLocale() );
                    ((ErrorResponse)adhocResponse).setType( 1 );
                }
                else
                {
                    try
                    {
                        // A ResponseException carries a ready response to send; any other
                        // throwable is logged and wrapped, so a handler failure still yields an
                        // XML reply.
                        adhocResponse = rh.handleRequest( adhocRequest, false );
                    }
                    catch( ResponseException ex )
                    {
                        adhocResponse = ex.getResponse();
                    }
                    catch( Throwable t )
                    {
                        BaseUtils.error( t );
                        adhocResponse = new ErrorResponse( adhocRequest, t );
                    }
                }
                Document responseDocument = AHBaseUtils.createBlankDocument();
                // The reply is localized with the handler's user locale, set when the session
                // handler was created, not with this request's locale.
                responseDocument.appendChild( adhocResponse.getXMLElement( responseDocument, rh.getUserLocale() ) );
                response.setStatus( HttpServletResponse.SC_OK );
                response.setContentType( "text/xml" );
                ServletOutputStream so = response.getOutputStream();
                AHBaseUtils.transform( responseDocument, new StreamResult( so ) );
                so.close();
                return;
            }
            else
            {
                // Any method other than GET and POST gets 405 with an empty body.
                response.setStatus( HttpServletResponse.SC_METHOD_NOT_ALLOWED );
                return;
            }
        }
        catch( ServiceNotFoundException ex )
        {
            // Raised when there is no factory or the service is disabled, and shown as 503 with
            // the adhocInactive message.
            writeErrorPage( request.getLocale(), response, ErrorStatus.adhocInactive );
        }
        catch( Exception ex )
        {
            if( BaseUtils.isError() )
            {
                BaseUtils.error( ex );
            }
            writeErrorPage( request.getLocale(), response, ErrorStatus.internalError );
        }
    }

    /**
     * For VLRequest, every path ends in the remote data sources permission check: a VL_CMD without
     * preview restriction returns it directly, and a restricted, unknown or missing command falls
     * through to the same check. Every other command needs an enabled service and shared access to
     * the ad hoc interface.
     */
    private boolean isRequestAllowed( IRequest adhocRequest ) throws ServiceNotFoundException
    {
        switch( adhocRequest.getCommand() )
        {
            case VLRequest :
                HashMap<?, ?> properties = adhocRequest.getProperties();
                if( properties != null && properties.containsKey( "VL_CMD" ) )
                {
                    // The VL_CMD property is read as an XMLSerializableString whose value names a
                    // VLCommandClient.Command constant.
                    String cmdStr = ((XMLSerializableString)properties.get( "VL_CMD" )).getValue();
                    try
                    {
                        // valueOf throws IllegalArgumentException for an unknown name; it is
                        // caught below so the request still goes through the permission check.
                        boolean previewRestriction = VLCommandClient.Command.valueOf( cmdStr ).hasPreviewRestriction();
                        if( !previewRestriction )
                        {
                            return SystemPermissionChecker.checkAccess( WebPermissions.PERMISSION_REMOTEDATASOURCES );
                        }
                    }
                    catch( IllegalArgumentException ex )
                    {
                        // Be sure to throw no exception. In doubt this should not be allowed.
                        BaseUtils.debug( ex );
                    }
                }
                return SystemPermissionChecker.checkAccess( WebPermissions.PERMISSION_REMOTEDATASOURCES );

            default :
                // Unlike VLRequest, these commands need a running service; the exception thrown
                // here becomes the 503 page in service.
                if( requestHandlerFactory == null || !requestHandlerFactory.isServiceEnabled() )
                {
                    throw new ServiceNotFoundException();
                }
                return SystemPermissionChecker.checkSharedAccess( "interface_adhoc" );
        }
    }

    /**
     * Writes a minimal HTML page with the status code, its localized text under the key
     * "http.code" plus the code (for example "http.code403"), and the localized message of the
     * status's error code.
     */
    private void writeErrorPage( Locale locale, final HttpServletResponse response, ErrorStatus status ) throws IOException
    {
        response.setStatus( status.getResponseCode() );
        PrintWriter out = response.getWriter();
        out.write( "<html><head><title>i-net Clear Reports Ad Hoc Reporting</title></head><body><h1>" + status.getResponseCode() + " - "
            + Msg.getMsg( locale, "http.code" + status.getResponseCode() ) + "</h1><p>"
            + Msg.getMsg( locale, status.getErrorCode().getI18nKey() ) + "</p></body></html>" );
        out.flush();
        out.close();
    }

    private IRequestHandler getSessionRequestHandler( HttpSession session, Locale locale ) throws ServiceNotFoundException
    {
        // The handler is stored in the session under "adhoc.renderdata", so each HTTP session
        // keeps one handler and its cache handle across requests.
        IRequestHandler rh = (IRequestHandler)session.getAttribute( "adhoc.renderdata" );
        if( rh == null )
        {
            // Without a factory the service is inactive.
            if( requestHandlerFactory == null )
            {
                throw new ServiceNotFoundException();
            }
            // Uses the locale of the session's first request; later requests with another locale
            // reuse this handler.
            rh = requestHandlerFactory.createRequestHandler( locale );
            session.setAttribute( "adhoc.renderdata", rh );
        }
        return rh;
    }

    /**
     * A path resolver that extracts the real path from a ServletContext. This may return null if the servlet is deployed inside a WAR.
     */
    private static class ServletPathResolver implements IPathResolver
    {
        private final ServletContext servletContext;

        /**
         * Creates the resolver.
         *
         * @param servletContext the context to serve
         */
        public ServletPathResolver( ServletContext servletContext )
        {
            this.servletContext = servletContext;
        }

        /**
         * (non-Javadoc)
         *
         * @see com.inet.adhoc.io.IPathResolver#getRealPath(java.lang.String)
         */
        @Override
        public String getRealPath( String path )
        {
            return servletContext.getRealPath( path );
        }

    }

    /**
     * Maps each failure to an HTTP status and the ErrorCodes entry used for the page text:
     * forbidden to 403, adhocInactive to 503 and internalError to 500.
     */
    private enum ErrorStatus
    {
        forbidden( HttpServletResponse.SC_FORBIDDEN, ErrorCodes.forbidden ),
        adhocInactive( HttpServletResponse.SC_SERVICE_UNAVAILABLE, ErrorCodes.adhocInactive ),
        internalError( HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ErrorCodes.internalError );

        private final int responseCode;
        private final ErrorCodes errorCode;

        ErrorStatus( int responseCode, ErrorCodes errorCode )
        {
            this.responseCode = responseCode;
            this.errorCode = errorCode;
        }

        /**
         * Gets the responseCode of this ErrorStatus.
         *
         * @return the responseCode
         */
        public int getResponseCode()
        {
            return responseCode;
        }

        /**
         * Gets the errorCode of this ErrorStatus.
         *
         * @return the errorCode
         */
        public ErrorCodes getErrorCode()
        {
            return errorCode;
        }
    }
}

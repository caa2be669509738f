// Stand-in for the report server: sets up the host stand-ins from stubs/standin.properties and serves
// the ad hoc module with an embedded Jetty on 127.0.0.1.
package com.inet.http;

import com.inet.adhoc.server.AHRequestHandlerFactory;
import com.inet.adhoc.server.AdHocServlet;
import com.inet.classloader.BaseLocator;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.http.servlet.SessionStore;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.fs.ResourceFile;
import com.inet.remote.gui.AdHocApplication;
import com.inet.report.BaseUtils;
import com.inet.report.DataSourceManager;
import com.inet.report.repository.RepositoryManager;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Base64;
import java.util.EnumSet;
import java.util.Properties;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

public class StandInServer
{
    private final Server server;

    private StandInServer( Server server )
    {
        this.server = server;
    }

    /**
     * Reads stubs/standin.properties (or the file of the system property "standin.properties") and
     * serves until the process ends.
     */
    public static void main( String[] args ) throws Exception
    {
        Properties props = new Properties();
        try( Reader in = Files.newBufferedReader( Paths.get( System.getProperty( "standin.properties", "stubs/standin.properties" ) ), StandardCharsets.UTF_8 ) )
        {
            props.load( in );
        }
        StandInServer s = start( props );
        System.out.println( "Stand-in server: http://127.0.0.1:" + s.getPort() + "/remote and /api/adhoc" );
        s.server.join();
    }

    /**
     * Sets up the host stand-ins from the settings and starts Jetty (port 0: a free port).
     */
    public static StandInServer start( Properties props ) throws Exception
    {
        if( props.getProperty( "loglevel" ) != null )
        {
            BaseUtils.setLogLevel( Integer.parseInt( props.getProperty( "loglevel" ).trim() ) );
        }
        // before the factory class is loaded: it reads the repository plug-in once
        ServerPluginManager.setLoadedPlugins( list( props.getProperty( "plugins" ) ) );
        BaseLocator.setBaseDirectory( new ResourceFile( new File( props.getProperty( "basedir", "." ) ).getAbsoluteFile() ) );
        String repository = props.getProperty( "repository" );
        if( repository != null )
        {
            File dir = new File( repository ).getAbsoluteFile();
            dir.mkdirs();
            RepositoryManager.setRepositoryDirectory( dir );
        }

        UserManager.clearUsers();
        DataSourceManager.clear();
        Configuration config = new Configuration( 0, "standin" );
        for( String key : props.stringPropertyNames() )
        {
            String[] parts = key.split( "\\.", 3 );
            if( key.startsWith( "adhoc." ) )
            {
                config.put( key, props.getProperty( key ).trim() );
            }
            else if( parts.length == 3 && parts[0].equals( "user" ) && parts[2].equals( "password" ) )
            {
                UserManager.addUser( parts[1], props.getProperty( key ), list( props.getProperty( "user." + parts[1] + ".permissions" ) ) );
            }
            else if( parts.length == 3 && parts[0].equals( "datasource" ) && parts[2].equals( "url" ) )
            {
                String prefix = "datasource." + parts[1] + ".";
                DataSourceManager.register( parts[1], props.getProperty( prefix + "driver" ), props.getProperty( key ),
                                            props.getProperty( prefix + "user" ), props.getProperty( prefix + "password" ) );
                String init = props.getProperty( prefix + "init" );
                if( init != null && !init.isEmpty() )
                {
                    try( Connection con = DataSourceManager.getConnection( parts[1], null, null ); Statement st = con.createStatement() )
                    {
                        st.execute( init );
                    }
                }
            }
        }
        // an existing factory (a second start in one JVM) applies the new configuration on this event
        ConfigurationManager.getInstance().setCurrent( config );
        AHRequestHandlerFactory.getInstance( false, true );

        Server server = new Server();
        ServerConnector connector = new ServerConnector( server );
        connector.setHost( "127.0.0.1" );
        connector.setPort( Integer.parseInt( props.getProperty( "port", "9090" ).trim() ) );
        server.addConnector( connector );
        ServletContextHandler context = new ServletContextHandler( ServletContextHandler.SESSIONS );
        context.setContextPath( "/" );
        context.setResourceBase( BaseLocator.getBaseDirectory().getAbsolutePath() );
        context.addFilter( new FilterHolder( new UserFilter() ), "/*", EnumSet.of( DispatcherType.REQUEST ) );
        AdHocServlet adhoc = new AdHocServlet();
        context.addServlet( new ServletHolder( adhoc ), adhoc.getPathSpec() );
        context.addServlet( new ServletHolder( new AdHocApplication.Servlet() ), "/remote" );
        server.setHandler( context );
        server.start();
        return new StandInServer( server );
    }

    /** The port the server listens on. */
    public int getPort()
    {
        return ((ServerConnector)server.getConnectors()[0]).getLocalPort();
    }

    public void stop() throws Exception
    {
        server.stop();
    }

    private static String[] list( String value )
    {
        return value == null || value.isBlank() ? new String[0] : value.trim().split( "\\s*,\\s*" );
    }

    /**
     * HTTP Basic authentication over the configured users; sets the current user and HTTP session
     * for the request's thread and clears them afterwards.
     */
    private static class UserFilter implements Filter
    {
        @Override
        public void init( FilterConfig filterConfig )
        {
        }

        @Override
        public void doFilter( ServletRequest req, ServletResponse res, FilterChain chain ) throws IOException, ServletException
        {
            HttpServletRequest request = (HttpServletRequest)req;
            String auth = request.getHeader( "Authorization" );
            String user = null;
            if( auth != null && auth.regionMatches( true, 0, "Basic ", 0, 6 ) )
            {
                try
                {
                    String[] pair = new String( Base64.getDecoder().decode( auth.substring( 6 ).trim() ), StandardCharsets.UTF_8 ).split( ":", 2 );
                    if( pair.length == 2 && UserManager.getInstance().checkPassword( pair[0], pair[1] ) )
                    {
                        user = pair[0];
                    }
                }
                catch( IllegalArgumentException ex )
                {
                    // not Base64: no user
                }
            }
            if( user == null )
            {
                HttpServletResponse response = (HttpServletResponse)res;
                response.setHeader( "WWW-Authenticate", "Basic realm=\"Report Server\"" );
                response.sendError( HttpServletResponse.SC_UNAUTHORIZED );
                return;
            }
            UserManager.setCurrentUser( user );
            SessionStore.setHttpSession( request.getSession( true ) );
            try
            {
                chain.doFilter( req, res );
            }
            finally
            {
                UserManager.setCurrentUser( null );
                SessionStore.setHttpSession( null );
            }
        }

        @Override
        public void destroy()
        {
        }
    }
}

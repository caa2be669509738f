// Stand-in for the report server's data source registry: named JDBC connections from the stand-in's
// settings.
package com.inet.report;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataSourceManager
{
    private static final Map<String, String[]> SOURCES = new LinkedHashMap<>();

    public static synchronized void register( String name, String driver, String url, String user, String password )
    {
        SOURCES.put( name, new String[] { driver, url, user, password } );
    }

    public static synchronized void clear()
    {
        SOURCES.clear();
    }

    /** The names in the order they were registered. */
    public static synchronized List<String> getNames()
    {
        return new ArrayList<>( SOURCES.keySet() );
    }

    /** The JDBC driver class of the data source, null for an unknown name. */
    public static synchronized String getDriver( String name )
    {
        String[] source = SOURCES.get( name );
        return source != null ? source[0] : null;
    }

    /** Opens a connection; a null user or password takes the registered one. */
    public static Connection getConnection( String name, String user, String password ) throws SQLException
    {
        String[] source;
        synchronized( DataSourceManager.class )
        {
            source = SOURCES.get( name );
        }
        if( source == null )
        {
            throw new SQLException( "Unknown data source: " + name );
        }
        try
        {
            // loads the driver through this class loader, so that it registers itself
            Class.forName( source[0] );
        }
        catch( ClassNotFoundException ex )
        {
            throw new SQLException( "JDBC driver not found: " + source[0], ex );
        }
        return DriverManager.getConnection( source[1], user != null ? user : source[2], password != null ? password : source[3] );
    }
}

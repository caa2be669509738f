// Stand-in for the report server's configuration: one named set of string values.
package com.inet.config;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Configuration
{
    private final int scope;
    private final String name;
    private final Map<String, String> values = new ConcurrentHashMap<>();

    public Configuration( int scope, String name )
    {
        this.scope = scope;
        this.name = name;
    }

    public int getScope()
    {
        return scope;
    }

    public String getName()
    {
        return name;
    }

    public String get( String key )
    {
        return values.get( key );
    }

    public String get( String key, String def )
    {
        String value = values.get( key );
        return value != null ? value : def;
    }

    /** Sets (null: removes) a value and tells the listeners with a modification event of type 2. */
    public void put( String key, String value )
    {
        if( value == null )
        {
            values.remove( key );
        }
        else
        {
            values.put( key, value );
        }
        ConfigurationManager cm = ConfigurationManager.getInstance();
        cm.fire( new ConfigurationModificationEvent( this == cm.getCurrent(), scope, name, Collections.singletonList( key ) ) );
    }
}

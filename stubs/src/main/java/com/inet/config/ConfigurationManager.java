// Stand-in for the report server's configuration manager: one current configuration.
package com.inet.config;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConfigurationManager
{
    private static final ConfigurationManager INSTANCE = new ConfigurationManager();

    private volatile Configuration current = new Configuration( 0, "Default" );
    private final List<ConfigurationChangeListener> listeners = new CopyOnWriteArrayList<>();

    public static ConfigurationManager getInstance()
    {
        return INSTANCE;
    }

    public Configuration getCurrent()
    {
        return current;
    }

    /** Makes the configuration the current one and tells the listeners with an event of type 0. */
    public void setCurrent( Configuration config )
    {
        current = config;
        fire( new ConfigurationChangeEvent( 0, true, config.getScope(), config.getName() ) );
    }

    /** The configuration of that scope and name; only the current one is known. */
    public Configuration get( int scope, String name )
    {
        Configuration config = current;
        return config.getScope() == scope && Objects.equals( config.getName(), name ) ? config : null;
    }

    public void addConfigurationChangeListener( ConfigurationChangeListener listener )
    {
        listeners.add( listener );
    }

    public void removeConfigurationChangeListener( ConfigurationChangeListener listener )
    {
        listeners.remove( listener );
    }

    void fire( ConfigurationChangeEvent event )
    {
        for( ConfigurationChangeListener listener : listeners )
        {
            listener.configurationChanged( event );
        }
    }
}

// Stand-in for the report server's plug-in manager: the loaded plug-ins are set by the stand-in server.
package com.inet.plugin;

import java.util.Arrays;
import java.util.Set;

public class ServerPluginManager
{
    private static final ServerPluginManager INSTANCE = new ServerPluginManager();
    private static volatile Set<String> loaded = Set.of();

    public static ServerPluginManager getInstance()
    {
        return INSTANCE;
    }

    public static void setLoadedPlugins( String... names )
    {
        loaded = Set.copyOf( Arrays.asList( names ) );
    }

    public boolean isPluginLoaded( String name )
    {
        return loaded.contains( name );
    }
}

// Stand-in for the report server's configuration change listener.
package com.inet.config;

public interface ConfigurationChangeListener
{
    void configurationChanged( ConfigurationChangeEvent event );
}

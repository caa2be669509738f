// Stand-in for the report server's event for modified configuration values (type 2).
package com.inet.config;

import java.util.List;

public class ConfigurationModificationEvent extends ConfigurationChangeEvent
{
    private final List<String> changedKeys;

    public ConfigurationModificationEvent( boolean current, int scope, String name, List<String> changedKeys )
    {
        super( 2, current, scope, name );
        this.changedKeys = changedKeys;
    }

    public List<String> getChangedKeys()
    {
        return changedKeys;
    }
}

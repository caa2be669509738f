// Stand-in for the report server's configuration change event. Type 0: another configuration became
// current; type 2: values of a configuration were modified.
package com.inet.config;

public class ConfigurationChangeEvent
{
    private final int type;
    private final boolean current;
    private final int scope;
    private final String name;

    public ConfigurationChangeEvent( int type, boolean current, int scope, String name )
    {
        this.type = type;
        this.current = current;
        this.scope = scope;
        this.name = name;
    }

    public int getType()
    {
        return type;
    }

    public boolean isCurrentConfiguration()
    {
        return current;
    }

    public int getChangedConfigurationScope()
    {
        return scope;
    }

    public String getChangedConfigurationName()
    {
        return name;
    }
}

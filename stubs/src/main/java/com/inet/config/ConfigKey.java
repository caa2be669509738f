// Stand-in for the report server's configuration keys: the ad hoc keys only.
package com.inet.config;

public enum ConfigKey
{
    ADHOC_SAVE_ENABLED( "adhoc.save.enabled", null ),
    ADHOC_SAVE_DIRECTORY( "adhoc.save.directory", null ),
    ADHOC_UPLOAD_ENABLED( "adhoc.upload.enabled", "false" ),
    ADHOC_UPLOAD_SIZELIMIT( "adhoc.upload.sizelimit", "100" ),
    ADHOC_DATALOCATION_TYPE( "adhoc.datalocation.type", "0" ),
    ADHOC_DATALOCATION_DIRECTORY( "adhoc.datalocation.directory", null ),
    ADHOC_DATALOCATION_ROOT( "adhoc.datalocation.root", "adhoc" );

    private final String key;
    private final String def;

    ConfigKey( String key, String def )
    {
        this.key = key;
        this.def = def;
    }

    public String getKey()
    {
        return key;
    }

    public String getDefault()
    {
        return def;
    }
}

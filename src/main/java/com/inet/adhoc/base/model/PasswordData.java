package com.inet.adhoc.base.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * User and password per data source name, used when a connection to that data source is opened.
 */
public class PasswordData implements Serializable
{
    private static final long           serialVersionUID = 1L;

    private final Map<String, String[]> logins           = new HashMap<>();

    /**
     * @param datasource the data source name
     * @return the user or null if none is given
     */
    public String getUser( String datasource )
    {
        String[] login = logins.get( datasource );
        return login == null ? null : login[0];
    }

    /**
     * @param datasource the data source name
     * @return the password or null if none is given
     */
    public String getPassword( String datasource )
    {
        String[] login = logins.get( datasource );
        return login == null ? null : login[1];
    }
}

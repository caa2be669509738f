package com.inet.adhoc.server;

import com.inet.adhoc.base.model.PasswordData;

import java.io.Serializable;
import java.util.Locale;

/**
 * What the server knows of one session.
 */
public interface ISessionData extends Serializable
{
    Locale getUserLocale();

    void setUserLocale( Locale locale );

    /**
     * @return user and password per data source, can be null
     */
    PasswordData getPasswordData();

    /**
     * @return the user whose store is used, null until the web user cache sets it
     */
    String getUser();

    void setUser( String user );

    /**
     * @return a key unique to this session (owner of its uploads)
     */
    String getId();
}

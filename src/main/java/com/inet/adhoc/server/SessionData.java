/*
 * Holds the state of one session: an id from a random UUID fixed when the object is made, optional
 * user and password data per data source given to the constructor, and a locale and a user name
 * that stay null until set.
 */
package com.inet.adhoc.server;

import com.inet.adhoc.base.model.PasswordData;

import java.util.Locale;
import java.util.UUID;

/**
 * The data of one session.
 */
public class SessionData implements ISessionData
{
    private static final long  serialVersionUID = 1L;

    private final PasswordData passwords;

    /**
     * Each instance gets a new random UUID, so each session has its own id; RequestHandlerImpl
     * keys the session's uploads in the UploadCache by it.
     */
    private final String       id               = UUID.randomUUID().toString();

    private Locale             locale;

    /**
     * Null until set; ServerWebUserCache fills it with the server's current user on the first
     * lookup and then returns the kept value.
     */
    private String             user;

    public SessionData()
    {
        // No credentials, so connections get a null user and password.
        this( null );
    }

    /**
     * @param passwords user and password per data source, can be null
     */
    public SessionData( PasswordData passwords )
    {
        this.passwords = passwords;
    }

    @Override
    public Locale getUserLocale()
    {
        return locale;
    }

    @Override
    public void setUserLocale( Locale locale )
    {
        this.locale = locale;
    }

    @Override
    public PasswordData getPasswordData()
    {
        return passwords;
    }

    @Override
    public String getUser()
    {
        return user;
    }

    @Override
    public void setUser( String user )
    {
        this.user = user;
    }

    @Override
    public String getId()
    {
        return id;
    }
}

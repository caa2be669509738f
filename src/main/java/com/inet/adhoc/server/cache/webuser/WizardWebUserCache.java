package com.inet.adhoc.server.cache.webuser;

import com.inet.adhoc.server.ISessionData;

/**
 * The standalone wizard has one user: the local one.
 */
public class WizardWebUserCache implements IWebUserCache
{
    @Override
    public String getUser( ISessionData session )
    {
        return System.getProperty( "user.name", "wizard" );
    }
}

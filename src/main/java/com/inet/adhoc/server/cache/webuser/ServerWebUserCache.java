package com.inet.adhoc.server.cache.webuser;

import com.inet.adhoc.server.ISessionData;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * The user of a session is the server's current user when the session meets the cache first.
 */
public class ServerWebUserCache implements IWebUserCache
{
    @Override
    public String getUser( ISessionData session )
    {
        if( session.getUser() == null )
        {
            session.setUser( UserManager.getInstance().getCurrentUserAccountID() );
        }
        return session.getUser();
    }
}

package com.inet.adhoc.server.cache.webuser;

import com.inet.adhoc.server.ISessionData;

/**
 * Tells the cache whose user store a session uses.
 */
public interface IWebUserCache
{
    /**
     * @return the user of the session, null if none
     */
    String getUser( ISessionData session );
}

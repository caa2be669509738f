// Stand-in for the report server's holder of the HTTP session of the request this thread serves.
package com.inet.http.servlet;

import javax.servlet.http.HttpSession;

public class SessionStore
{
    private static final ThreadLocal<HttpSession> SESSION = new ThreadLocal<>();

    public static HttpSession getHttpSession()
    {
        return SESSION.get();
    }

    /** Set by the stand-in server's filter; null: none. */
    public static void setHttpSession( HttpSession session )
    {
        if( session == null )
        {
            SESSION.remove();
        }
        else
        {
            SESSION.set( session );
        }
    }
}

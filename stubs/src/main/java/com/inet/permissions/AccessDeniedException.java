// Stand-in for the report server's exception for a request without the needed rights.
package com.inet.permissions;

@SuppressWarnings( "serial" )
public class AccessDeniedException extends RuntimeException
{
    public AccessDeniedException()
    {
        super( "Access denied" );
    }
}

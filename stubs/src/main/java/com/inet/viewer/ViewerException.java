// Stand-in for the report viewer's exception for a failed rendering.
package com.inet.viewer;

@SuppressWarnings( "serial" )
public class ViewerException extends Exception
{
    public ViewerException( String message )
    {
        super( message );
    }

    public ViewerException( Throwable cause )
    {
        super( cause );
    }

    public ViewerException( String message, Throwable cause )
    {
        super( message, cause );
    }
}

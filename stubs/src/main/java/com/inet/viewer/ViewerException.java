// Stand-in for the report viewer's exception for a failed rendering.
package com.inet.viewer;

@SuppressWarnings( "serial" )
public class ViewerException extends Exception
{
    public ViewerException( String message )
    {
        super( message );
    }
}

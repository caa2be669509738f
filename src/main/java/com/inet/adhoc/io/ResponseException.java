package com.inet.adhoc.io;

/**
 * Ends the handling of a request with an answer, usually an ErrorResponse.
 */
@SuppressWarnings( "serial" )
public class ResponseException extends Exception
{
    private final IResponse response;

    public ResponseException( IResponse response )
    {
        super( response instanceof ErrorResponse ? ((ErrorResponse)response).getMessage( null ) : null );
        this.response = response;
    }

    public IResponse getResponse()
    {
        return response;
    }
}

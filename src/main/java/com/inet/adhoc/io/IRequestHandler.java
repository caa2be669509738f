package com.inet.adhoc.io;

import java.util.Locale;

/**
 * Handles the requests of one session.
 */
public interface IRequestHandler
{
    /**
     * @param request the request
     * @param preview true if the request comes from a preview, which may only run VL commands without
     *            preview restriction
     * @return the answer
     * @throws ResponseException with an ErrorResponse if the request fails
     */
    IResponse handleRequest( IRequest request, boolean preview ) throws ResponseException;

    /**
     * @return the locale of the session's user
     */
    Locale getUserLocale();
}

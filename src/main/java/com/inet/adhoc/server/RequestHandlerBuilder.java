package com.inet.adhoc.server;

import com.inet.adhoc.server.io.RequestHandlerImpl;

/**
 * Builds the engine report from the model of its handler (the rendering issue fills it in).
 */
public class RequestHandlerBuilder
{
    private RequestHandlerImpl handler;

    public void setRequestHandler( RequestHandlerImpl handler )
    {
        this.handler = handler;
    }

    public RequestHandlerImpl getRequestHandler()
    {
        return handler;
    }
}

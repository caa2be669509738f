/*
 * Keeps one process-wide factory in a static field that callers set and read, and declares how a
 * factory creates one request handler per session, takes a path resolver, reports whether the
 * service is enabled and shuts down.
 */
package com.inet.adhoc.io;

import com.inet.adhoc.base.model.PasswordData;

import java.util.Locale;

import javax.management.ServiceNotFoundException;

/**
 * Creates the request handlers, one per session.
 */
public abstract class IRequestHandlerFactory
{
    /**
     * Volatile, so a factory set by one thread is seen by every other thread; it is null until
     * setStaticInstance is called.
     */
    private static volatile IRequestHandlerFactory staticInstance;

    public static IRequestHandlerFactory getStaticInstance()
    {
        return staticInstance;
    }

    public static void setStaticInstance( IRequestHandlerFactory instance )
    {
        staticInstance = instance;
    }

    public abstract IRequestHandler createRequestHandler( Locale locale ) throws ServiceNotFoundException;

    /**
     * @param passwords user and password per data source, can be null
     */
    public abstract IRequestHandler createRequestHandler( Locale locale, PasswordData passwords ) throws ServiceNotFoundException;

    public abstract void updatePathResovler( IPathResolver resolver );

    public abstract boolean isServiceEnabled();

    public abstract void shutDown();
}

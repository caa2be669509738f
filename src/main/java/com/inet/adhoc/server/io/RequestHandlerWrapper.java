package com.inet.adhoc.server.io;

import com.inet.adhoc.base.i18n.ErrorCodes;
import com.inet.adhoc.io.ErrorResponse;
import com.inet.adhoc.io.IRequest;
import com.inet.adhoc.io.IResponse;
import com.inet.adhoc.io.ResponseException;
import com.inet.adhoc.server.RequestHandlerBuilder;
import com.inet.adhoc.server.cache.CacheManager.CacheHandle;
import com.inet.adhoc.server.cache.intf.IPermission;

/**
 * Runs Render and GetPage for a handler: the builder makes the engine report from the model, the
 * result is kept for the page requests.
 */
public class RequestHandlerWrapper
{
    private final RequestHandlerBuilder builder;

    private final IPermission           permission;

    private CacheHandle                 handle;

    public RequestHandlerWrapper( RequestHandlerBuilder builder, CacheHandle handle, IPermission permission )
    {
        this.builder = builder;
        this.handle = handle;
        this.permission = permission;
    }

    void setCacheHandle( CacheHandle handle )
    {
        this.handle = handle;
    }

    /**
     * Answers Render and GetPage (the rendering issue implements them).
     * @param request the request
     * @return the answer
     * @throws ResponseException if the request fails
     */
    IResponse handleRenderRequest( IRequest request ) throws ResponseException
    {
        throw new ResponseException( new ErrorResponse( request, request.getCommand(), ErrorCodes.unknownCommand, null ) );
    }
}

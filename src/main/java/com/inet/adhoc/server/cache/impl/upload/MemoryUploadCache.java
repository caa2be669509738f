/*
 * Keeps each upload as a byte array in memory and clones it on store and on read, so callers never
 * share the kept array.
 */
package com.inet.adhoc.server.cache.impl.upload;

import com.inet.adhoc.server.cache.intf.UploadCache;

/**
 * Keeps uploads in memory.
 */
public class MemoryUploadCache extends UploadCache
{
    @Override
    protected Object store( byte[] data )
    {
        return data.clone();
    }

    @Override
    protected byte[] read( Object stored )
    {
        return ((byte[])stored).clone();
    }
}

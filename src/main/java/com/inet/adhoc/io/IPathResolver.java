package com.inet.adhoc.io;

/**
 * Resolves a path relative to the application to a path on disk.
 */
public interface IPathResolver
{
    /**
     * @param path the relative path
     * @return the path on disk, can be null
     */
    String getRealPath( String path );
}

package com.inet.adhoc.server.cache.intf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Holds the report definitions uploaded in each session, up to a size limit per file.
 */
public abstract class UploadCache
{
    private volatile int                             maxSize = 100 * 1024;

    private final Map<String, Map<String, Object>> files   = new ConcurrentHashMap<>();

    /**
     * @param maxSize the largest upload in bytes
     */
    public void setMaxSize( int maxSize )
    {
        this.maxSize = maxSize;
    }

    public int getMaxSize()
    {
        return maxSize;
    }

    /**
     * @param owner the session
     * @param name the name of the file
     * @param data the content
     * @return false if the content is over the size limit and was refused
     * @throws IOException if it cannot be kept
     */
    public boolean put( String owner, String name, byte[] data ) throws IOException
    {
        if( data.length > maxSize )
        {
            return false;
        }
        Object stored = store( data );
        files.computeIfAbsent( owner, k -> new ConcurrentSkipListMap<>() ).put( name, stored );
        return true;
    }

    /**
     * @return the content or null
     */
    public byte[] get( String owner, String name ) throws IOException
    {
        Map<String, Object> map = files.get( owner );
        Object stored = map != null ? map.get( name ) : null;
        return stored != null ? read( stored ) : null;
    }

    /**
     * @return the names uploaded by the owner, sorted
     */
    public List<String> getNames( String owner )
    {
        Map<String, Object> map = files.get( owner );
        return map != null ? new ArrayList<>( map.keySet() ) : new ArrayList<>();
    }

    /**
     * @return a handle of the kept content
     */
    protected abstract Object store( byte[] data ) throws IOException;

    protected abstract byte[] read( Object stored ) throws IOException;
}

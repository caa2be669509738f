/*
 * Serves report definitions read-only from a resource folder of the server. getNames lists the
 * folder's entries that end in .xml and are not directories, with that suffix cut off; load reads
 * name plus .xml from the same folder; save always throws.
 */
package com.inet.adhoc.server.cache.impl.resourcestore;

import com.inet.adhoc.server.cache.intf.IStore;
import com.inet.plugin.fs.ResourceFile;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Read-only report definitions &lt;name&gt;.xml in a resource folder of the server.
 */
public class ResourceStore implements IStore
{
    private final ResourceFile dir;

    public ResourceStore( ResourceFile dir )
    {
        this.dir = dir;
    }

    @Override
    public List<String> getNames()
    {
        List<String> names = new ArrayList<>();
        for( ResourceFile f : dir.listFiles() )
        {
            String name = f.getName();
            if( name.endsWith( ".xml" ) && !f.isDirectory() )
            {
                // Example: the entry sales.xml gives the name sales; the 4 characters removed are
                // the .xml suffix that load adds back.
                names.add( name.substring( 0, name.length() - 4 ) );
            }
        }
        return names;
    }

    @Override
    public byte[] load( String name ) throws IOException
    {
        // The try-with-resources closes the stream even when reading fails.
        try( InputStream in = dir.createChild( name + ".xml" ).getInputStream() )
        {
            return in.readAllBytes();
        }
    }

    @Override
    public void save( String name, byte[] data ) throws IOException
    {
        throw new IOException( "Read-only store: " + dir );
    }
}

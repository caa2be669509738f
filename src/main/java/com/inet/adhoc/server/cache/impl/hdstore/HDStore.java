package com.inet.adhoc.server.cache.impl.hdstore;

import com.inet.adhoc.server.cache.intf.IStore;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Report definitions as files &lt;name&gt;.xml in a folder on disk.
 */
public class HDStore implements IStore
{
    private final File dir;

    /**
     * @param dir the folder, created on the first save; null: an empty store
     */
    public HDStore( File dir )
    {
        this.dir = dir;
    }

    public File getDirectory()
    {
        return dir;
    }

    @Override
    public List<String> getNames()
    {
        List<String> names = new ArrayList<>();
        String[] files = dir != null ? dir.list() : null;
        if( files != null )
        {
            for( String f : files )
            {
                if( f.endsWith( ".xml" ) )
                {
                    names.add( f.substring( 0, f.length() - 4 ) );
                }
            }
        }
        Collections.sort( names );
        return names;
    }

    @Override
    public byte[] load( String name ) throws IOException
    {
        return Files.readAllBytes( file( name ).toPath() );
    }

    @Override
    public void save( String name, byte[] data ) throws IOException
    {
        if( dir == null )
        {
            throw new IOException( "No folder" );
        }
        dir.mkdirs();
        Files.write( file( name ).toPath(), data );
    }

    private File file( String name )
    {
        return new File( dir, toFileName( name ) + ".xml" );
    }

    /**
     * @param name a name given by a user
     * @return the name without characters that would leave the folder
     */
    public static String toFileName( String name )
    {
        return name.replaceAll( "[\\\\/:*?\"<>|\\x00-\\x1f]", "_" );
    }
}

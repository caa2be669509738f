// Stand-in for the report server's resource file: here always a plain file on disk.
package com.inet.plugin.fs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ResourceFile
{
    private final File file;

    public ResourceFile( File file )
    {
        this.file = file;
    }

    public ResourceFile createChild( String name )
    {
        return new ResourceFile( new File( file, name ) );
    }

    public String getName()
    {
        return file.getName();
    }

    public String getAbsolutePath()
    {
        return file.getAbsolutePath();
    }

    public boolean isDirectory()
    {
        return file.isDirectory();
    }

    /** The children sorted by name, empty when this is no folder. */
    public ResourceFile[] listFiles()
    {
        File[] files = file.listFiles();
        if( files == null )
        {
            return new ResourceFile[0];
        }
        java.util.Arrays.sort( files );
        ResourceFile[] result = new ResourceFile[files.length];
        for( int i = 0; i < files.length; i++ )
        {
            result[i] = new ResourceFile( files[i] );
        }
        return result;
    }

    public InputStream getInputStream() throws IOException
    {
        return new FileInputStream( file );
    }

    @Override
    public String toString()
    {
        return getAbsolutePath();
    }
}

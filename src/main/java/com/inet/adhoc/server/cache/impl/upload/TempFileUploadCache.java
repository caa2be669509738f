/*
 * Keeps each upload in its own temporary file. The constructor checks that the java.io.tmpdir
 * folder exists and can be written; store writes the bytes to a new temp file and returns that
 * File as the handle; read loads the whole file again.
 */
package com.inet.adhoc.server.cache.impl.upload;

import com.inet.adhoc.server.cache.intf.UploadCache;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Keeps uploads in temporary files.
 */
public class TempFileUploadCache extends UploadCache
{
    /**
     * @throws IllegalStateException if no temp folder can be written
     */
    public TempFileUploadCache()
    {
        File tmp = new File( System.getProperty( "java.io.tmpdir", "" ) );
        if( !tmp.isDirectory() || !tmp.canWrite() )
        {
            throw new IllegalStateException( "No writable temp folder: " + tmp );
        }
    }

    @Override
    protected Object store( byte[] data ) throws IOException
    {
        File file = File.createTempFile( "adhoc-upload", ".xml" );
        // Deletion is only requested for a normal exit of the JVM.
        file.deleteOnExit();
        Files.write( file.toPath(), data );
        return file;
    }

    @Override
    protected byte[] read( Object stored ) throws IOException
    {
        return Files.readAllBytes( ((File)stored).toPath() );
    }
}

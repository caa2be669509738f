/*
 * Gives each user an HDStore in a sub folder of the base folder. The sub folder is named after the
 * user, with characters that could leave the folder replaced by underscores, and is created on the
 * first save.
 */
package com.inet.adhoc.server.cache.impl.userstore;

import com.inet.adhoc.server.cache.impl.hdstore.HDStore;
import com.inet.adhoc.server.cache.intf.IStore;
import com.inet.adhoc.server.cache.intf.IUserStoreFactory;

import java.io.File;

/**
 * Saved reports in one sub folder per user.
 */
public class FileUserStore implements IUserStoreFactory
{
    private final File dir;

    public FileUserStore( File dir )
    {
        this.dir = dir;
    }

    @Override
    public IStore getUserStore( String user )
    {
        return new HDStore( new File( dir, HDStore.toFileName( user ) ) );
    }
}

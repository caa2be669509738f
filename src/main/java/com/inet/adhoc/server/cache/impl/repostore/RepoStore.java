package com.inet.adhoc.server.cache.impl.repostore;

import com.inet.adhoc.server.cache.impl.hdstore.HDStore;
import com.inet.report.repository.Repository;
import com.inet.report.repository.RepositoryManager;

import java.io.File;

/**
 * Report definitions in a folder of the active repository.
 */
public class RepoStore extends HDStore
{
    /**
     * @param path the folder inside the repository; without an active repository the store is empty
     */
    public RepoStore( String path )
    {
        super( folder( path ) );
    }

    private static File folder( String path )
    {
        Repository repo = RepositoryManager.getInstance().getActiveRepository();
        return repo == null ? null : path == null ? repo.getLocation() : new File( repo.getLocation(), path );
    }
}

// Stand-in for the report server's repository manager: at most one repository, a folder set by the
// stand-in server.
package com.inet.report.repository;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RepositoryManager
{
    private static final RepositoryManager INSTANCE = new RepositoryManager();
    private static volatile Repository active;
    private final List<RepositoryChangeListener> listeners = new CopyOnWriteArrayList<>();

    public static RepositoryManager getInstance()
    {
        return INSTANCE;
    }

    /** Sets the folder of the active repository (null: none) and tells the listeners. */
    public static void setRepositoryDirectory( File dir )
    {
        Repository repository = dir != null ? new Repository( dir ) : null;
        active = repository;
        for( RepositoryChangeListener listener : INSTANCE.listeners )
        {
            listener.repositoryChanged( RepositoryChangeListener.EventType.ACTIVE_CHANGED, repository );
        }
    }

    /** The active repository, null when none is set. */
    public Repository getActiveRepository()
    {
        return active;
    }

    public void addRepositoryChangeListener( RepositoryChangeListener listener )
    {
        listeners.add( listener );
    }

    public void removeRepositoryChangeListener( RepositoryChangeListener listener )
    {
        listeners.remove( listener );
    }
}

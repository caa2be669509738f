// Stand-in for the report server's listener of repository changes.
package com.inet.report.repository;

public interface RepositoryChangeListener
{
    enum EventType
    {
        /** Another repository (or none) became the active one. */
        ACTIVE_CHANGED
    }

    void repositoryChanged( EventType eventType, Repository repository );
}

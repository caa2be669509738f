/*
 * Gives each user a RepoStore in adhoc-users/<user> of the active repository, with the user name
 * first made file-safe by HDStore.toFileName; the repository is looked up again on each call.
 */
package com.inet.adhoc.server.cache.impl.userstore;

import com.inet.adhoc.server.cache.impl.hdstore.HDStore;
import com.inet.adhoc.server.cache.impl.repostore.RepoStore;
import com.inet.adhoc.server.cache.intf.IStore;
import com.inet.adhoc.server.cache.intf.IUserStoreFactory;

/**
 * Saved reports in the active repository, folder adhoc-users/&lt;user&gt;.
 */
public class RepoUserStore implements IUserStoreFactory
{
    @Override
    public IStore getUserStore( String user )
    {
        return new RepoStore( "adhoc-users/" + HDStore.toFileName( user ) );
    }
}

package com.inet.adhoc.server.cache.intf;

/**
 * Gives the store of one user's saved reports.
 */
public interface IUserStoreFactory
{
    IStore getUserStore( String user );
}

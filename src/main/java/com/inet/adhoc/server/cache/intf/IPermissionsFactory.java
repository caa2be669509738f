package com.inet.adhoc.server.cache.intf;

/**
 * Gives the permission object of a new session.
 */
public interface IPermissionsFactory
{
    IPermission getPermission();
}

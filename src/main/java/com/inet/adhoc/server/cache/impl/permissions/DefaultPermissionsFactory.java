package com.inet.adhoc.server.cache.impl.permissions;

import com.inet.adhoc.server.cache.intf.IPermission;
import com.inet.adhoc.server.cache.intf.IPermissionsFactory;

/**
 * Gives permissions that ask the host for its current user.
 */
public class DefaultPermissionsFactory implements IPermissionsFactory
{
    @Override
    public IPermission getPermission()
    {
        return new WebPermissions();
    }
}

package com.inet.adhoc.server.cache.intf;

import com.inet.permissions.Permission;

/**
 * The rights of a session's user.
 */
public interface IPermission
{
    boolean isAllowed( Permission permission );
}

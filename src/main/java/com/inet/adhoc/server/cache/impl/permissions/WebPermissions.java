package com.inet.adhoc.server.cache.impl.permissions;

import com.inet.adhoc.server.cache.intf.IPermission;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;

/**
 * The permissions of ad hoc reporting, checked for the server's current user.
 */
public class WebPermissions implements IPermission
{
    /** Use of the ad hoc interface. */
    public static final Permission PERMISSION_ADHOC             = new Permission( "interface_adhoc" );

    /** Access to the data sources of the server from remote (VL requests). */
    public static final Permission PERMISSION_REMOTEDATASOURCES = new Permission( "remotedatasources" );

    @Override
    public boolean isAllowed( Permission permission )
    {
        return SystemPermissionChecker.checkAccess( permission );
    }
}

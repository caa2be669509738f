// Stand-in for the report server's permission checks: the current user's permission names.
package com.inet.permissions;

import com.inet.usersandgroups.api.user.UserManager;

public class SystemPermissionChecker
{
    /** True when the current user has the permission of that name (false without a user). */
    public static boolean checkSharedAccess( String name )
    {
        UserManager um = UserManager.getInstance();
        return um.getPermissions( um.getCurrentUserAccountID() ).contains( name );
    }

    public static boolean checkAccess( Permission permission )
    {
        return checkSharedAccess( permission.getName() );
    }
}

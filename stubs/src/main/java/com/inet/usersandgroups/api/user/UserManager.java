// Stand-in for the report server's user manager: users from the stand-in's settings; the current user
// is set per thread by the stand-in server's filter.
package com.inet.usersandgroups.api.user;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class UserManager
{
    private static final UserManager INSTANCE = new UserManager();
    private static final ThreadLocal<String> CURRENT = new ThreadLocal<>();
    private static final Map<String, String> PASSWORDS = new ConcurrentHashMap<>();
    private static final Map<String, Set<String>> PERMISSIONS = new ConcurrentHashMap<>();

    public static UserManager getInstance()
    {
        return INSTANCE;
    }

    public static void addUser( String account, String password, String... permissions )
    {
        PASSWORDS.put( account, password );
        PERMISSIONS.put( account, Set.copyOf( Arrays.asList( permissions ) ) );
    }

    public static void clearUsers()
    {
        PASSWORDS.clear();
        PERMISSIONS.clear();
    }

    /** Sets the authenticated user of this thread; null: none. */
    public static void setCurrentUser( String account )
    {
        if( account == null )
        {
            CURRENT.remove();
        }
        else
        {
            CURRENT.set( account );
        }
    }

    /** The account of this thread's authenticated user, null without one. */
    public String getCurrentUserAccountID()
    {
        return CURRENT.get();
    }

    public boolean checkPassword( String account, String password )
    {
        return account != null && password != null && Objects.equals( PASSWORDS.get( account ), password );
    }

    /** The permission names of the account, empty for null or an unknown account. */
    public Set<String> getPermissions( String account )
    {
        Set<String> result = account != null ? PERMISSIONS.get( account ) : null;
        return result != null ? result : Set.of();
    }
}

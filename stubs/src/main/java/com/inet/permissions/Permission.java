// Stand-in for the report server's permission: a name that users are granted.
package com.inet.permissions;

public final class Permission
{
    private final String name;

    public Permission( String name )
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }
}

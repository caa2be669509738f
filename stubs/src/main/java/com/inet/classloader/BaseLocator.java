// Stand-in for the report server's locator of its installation directory (set by the stand-in server).
package com.inet.classloader;

import com.inet.plugin.fs.ResourceFile;

public class BaseLocator
{
    private static volatile ResourceFile baseDirectory;

    /** The base directory, null when unset. */
    public static ResourceFile getBaseDirectory()
    {
        return baseDirectory;
    }

    public static void setBaseDirectory( ResourceFile dir )
    {
        baseDirectory = dir;
    }
}

// Stand-in for the report server's repository: a folder on disk.
package com.inet.report.repository;

import java.io.File;

public class Repository
{
    private final File location;

    public Repository( File location )
    {
        this.location = location;
    }

    public File getLocation()
    {
        return location;
    }
}

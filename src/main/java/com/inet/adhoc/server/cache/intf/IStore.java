package com.inet.adhoc.server.cache.intf;

import java.io.IOException;
import java.util.List;

/**
 * A store of report definitions (ReportVO XML) by name.
 */
public interface IStore
{
    /**
     * @return the names of the stored definitions, sorted
     */
    List<String> getNames();

    byte[] load( String name ) throws IOException;

    void save( String name, byte[] data ) throws IOException;
}

// Stand-in for the reporting engine's hook that checks and adjusts the properties of an export.
package com.inet.report;

import java.util.Properties;

public interface PropertiesChecker
{
    /** May change the properties or throw an unchecked exception to refuse them. */
    void checkProperties( Properties props );
}

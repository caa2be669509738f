// Stand-in for the reporting engine's licence bridge. There is no plus licence here: the check stays
// in force and refuses what needs one.
package com.inet.report.util;

public class DesignerCCBridge
{
    public static boolean isPlusVersion()
    {
        return false;
    }
}

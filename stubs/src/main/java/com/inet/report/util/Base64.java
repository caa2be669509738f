// Stand-in for the reporting engine's Base64 helper.
package com.inet.report.util;

public class Base64
{
    public static String encodeBytes( byte[] bytes )
    {
        return java.util.Base64.getEncoder().encodeToString( bytes );
    }
}

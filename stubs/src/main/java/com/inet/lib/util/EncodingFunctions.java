// Stand-in for the report server's encoding helpers: UTF-8 percent-encoding of a URL parameter.
package com.inet.lib.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class EncodingFunctions
{
    public static String encodeUrlParameter( String value )
    {
        return URLEncoder.encode( value, StandardCharsets.UTF_8 ).replace( "+", "%20" );
    }
}

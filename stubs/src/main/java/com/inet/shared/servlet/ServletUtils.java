// Stand-in for the report server's servlet helpers: the "file not found" page.
package com.inet.shared.servlet;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServletUtils
{
    public static void sendFileNotExist( HttpServletRequest request, HttpServletResponse response ) throws IOException
    {
        response.setStatus( HttpServletResponse.SC_NOT_FOUND );
        response.setContentType( "text/html" );
        response.getWriter().write( "<html><head><title>404</title></head><body><h1>404 - File not found</h1></body></html>" );
        response.getWriter().flush();
    }
}

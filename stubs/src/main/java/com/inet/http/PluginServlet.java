// Stand-in for the report server's interface of a servlet that a plug-in mounts at its path.
package com.inet.http;

import javax.servlet.Servlet;

public interface PluginServlet extends Servlet
{
    String getPathSpec();
}

// Stand-in for the report server's remote GUI framework: access to the HTTP session of an Echo2 application.
package com.inet.remote.gui;

import javax.servlet.http.HttpSession;

import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.webcontainer.ContainerContext;

public class EchoSessionUtils
{
    /**
     * Returns the HTTP session of the web container context of the given application, or null
     * without an application or a context.
     */
    public static HttpSession getEchoSession( ApplicationInstance app )
    {
        ContainerContext context = app == null ? null : (ContainerContext)app.getContextProperty( ContainerContext.CONTEXT_PROPERTY_NAME );
        return context == null ? null : context.getSession();
    }
}

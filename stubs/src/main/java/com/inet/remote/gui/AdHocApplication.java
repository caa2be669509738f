// Stand-in for the report server's remote GUI host: an Echo2 application whose window shows the ad
// hoc module, and the servlet (mounted at /remote) that creates one per HTTP session.
package com.inet.remote.gui;

import com.inet.remote.gui.modules.adhoc.AdHocModule;
import com.inet.remote.gui.style.AdHocStyles;

import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Window;
import nextapp.echo2.webcontainer.WebContainerServlet;

public class AdHocApplication extends ApplicationInstance
{
    @Override
    public Window init()
    {
        setStyleSheet( AdHocStyles.getStyleSheet() );
        Window window = new Window();
        window.setTitle( "Ad hoc" );
        window.setContent( new AdHocModule() );
        return window;
    }

    public static class Servlet extends WebContainerServlet
    {
        @Override
        public ApplicationInstance newApplicationInstance()
        {
            return new AdHocApplication();
        }
    }
}

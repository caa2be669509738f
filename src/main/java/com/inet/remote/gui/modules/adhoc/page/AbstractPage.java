package com.inet.remote.gui.modules.adhoc.page;

import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.page.PageType;
import com.inet.remote.gui.modules.adhoc.AdHocModule;

import nextapp.echo2.app.ContentPane;
import nextapp.echo2.app.event.ActionListener;

/**
 * A page of the wizard. The module gives it its page data, its user choices and the property
 * KEY_READY_REPORT (an XMLSerializableBoolean), and listens to PROP_USER_DATA_CHANGE.
 */
public abstract class AbstractPage extends ContentPane
{
    public static final String PROP_USER_DATA_CHANGE = "PROP_USER_DATA_CHANGE";

    public static final String KEY_READY_REPORT = "KEY_READY_REPORT";

    private final PageType pageType;

    private AdHocModule module;

    protected AbstractPage( PageType pageType )
    {
        this.pageType = pageType;
    }

    public PageType getPageType()
    {
        return pageType;
    }

    /**
     * @return the choices of the user on this page, sent to the server when the page is left
     */
    public abstract VO getUserChoices();

    public void setUserChoices( VO userChoices )
    {
    }

    public void setPageData( VO pageData )
    {
    }

    @Override
    public void firePropertyChange( String propertyName, Object oldValue, Object newValue )
    {
        super.firePropertyChange( propertyName, oldValue, newValue );
    }

    public AdHocModule getModule()
    {
        return module;
    }

    public void setModule( AdHocModule module )
    {
        this.module = module;
    }

    /**
     * @return the listener that moves the wizard on ("ACTION_NEXT"): the module
     */
    public ActionListener getNavigationListener()
    {
        return module;
    }
}

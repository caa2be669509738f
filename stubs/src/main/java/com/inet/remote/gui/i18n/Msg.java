// Stand-in for the report server's remote GUI framework: the texts of a resource bundle in one locale.
package com.inet.remote.gui.i18n;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Msg
{
    private final ResourceBundle bundle;

    public Msg( Locale locale, String bundleName, ClassLoader loader )
    {
        bundle = ResourceBundle.getBundle( bundleName, locale == null ? Locale.getDefault() : locale, loader );
    }

    /** Returns the text of the key, or null if the bundle has no such key. */
    public String getMsg( String key )
    {
        try
        {
            return bundle.getString( key );
        }
        catch( MissingResourceException e )
        {
            return null;
        }
    }
}

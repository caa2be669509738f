package com.inet.adhoc.base.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The texts of ad hoc reporting, from the bundle com.inet.adhoc.base.i18n.LanguageResources.
 */
public class Msg
{
    public static final String BUNDLE = "com.inet.adhoc.base.i18n.LanguageResources";

    /**
     * @param locale the locale, null for the default
     * @param key the key
     * @param args arguments for {0}, {1}...; none: the text is returned as it is
     * @return the text, or the key if the bundle does not hold it
     */
    public static String getMsg( Locale locale, String key, Object... args )
    {
        String text;
        try
        {
            text = ResourceBundle.getBundle( BUNDLE, locale == null ? Locale.getDefault() : locale ).getString( key );
        }
        catch( MissingResourceException ex )
        {
            return key;
        }
        return args.length == 0 ? text : new MessageFormat( text, locale ).format( args );
    }
}

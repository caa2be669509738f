package com.inet.adhoc.base.model;

import java.util.Locale;
import java.util.Properties;

import com.inet.adhoc.base.i18n.Msg;

/**
 * User choices of the Document page as key/value pairs; the page shows a row only for a key the VO
 * contains.
 */
public class DocumentVO extends VO
{
    private static final long  serialVersionUID = 1L;

    public static final String KEY_REPORT_TITLE = "KEY_REPORT_TITLE", KEY_AUTOR = "KEY_AUTOR", KEY_COMMENT = "KEY_COMMENT",
                    KEY_DATE = "KEY_DATE", KEY_TIME = "KEY_TIME", KEY_PAGE_NUMBER = "KEY_PAGE_NUMBER",
                    KEY_RECORD_NUMBER = "KEY_RECORD_NUMBER";

    private Properties         values           = new Properties();

    /**
     * @param key one of the KEY_ constants
     * @return true if the key is set
     */
    public boolean contains( String key )
    {
        return values.containsKey( key );
    }

    private String get( String key )
    {
        return values.getProperty( key, "" );
    }

    private boolean is( String key )
    {
        return Boolean.parseBoolean( values.getProperty( key ) );
    }

    /**
     * @param locale the locale of the default title
     * @return the title, a default title if none is set
     */
    public String getReportTitle( Locale locale )
    {
        return values.getProperty( KEY_REPORT_TITLE, Msg.getMsg( locale, "document.defaultTitle" ) );
    }

    public void setReportTitle( String title )
    {
        values.setProperty( KEY_REPORT_TITLE, title );
    }

    public String getAuthor()
    {
        return get( KEY_AUTOR );
    }

    public void setAuthor( String author )
    {
        values.setProperty( KEY_AUTOR, author );
    }

    /**
     * @param locale not used, comments are stored as typed
     * @return the comment or ""
     */
    public String getComment( Locale locale )
    {
        return get( KEY_COMMENT );
    }

    public void setComment( String comment )
    {
        values.setProperty( KEY_COMMENT, comment );
    }

    public boolean getDate()
    {
        return is( KEY_DATE );
    }

    public void setDate( boolean date )
    {
        values.setProperty( KEY_DATE, String.valueOf( date ) );
    }

    public boolean getTime()
    {
        return is( KEY_TIME );
    }

    public void setTime( boolean time )
    {
        values.setProperty( KEY_TIME, String.valueOf( time ) );
    }

    public boolean getPageNumber()
    {
        return is( KEY_PAGE_NUMBER );
    }

    public void setPageNumber( boolean pageNumber )
    {
        values.setProperty( KEY_PAGE_NUMBER, String.valueOf( pageNumber ) );
    }

    public boolean getRecordNumber()
    {
        return is( KEY_RECORD_NUMBER );
    }

    public void setRecordNumber( boolean recordNumber )
    {
        values.setProperty( KEY_RECORD_NUMBER, String.valueOf( recordNumber ) );
    }
}

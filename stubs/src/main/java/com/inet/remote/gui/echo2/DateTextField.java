// Stand-in for the report server's remote GUI framework: a text field for a date, or a date and time,
// in the short date format (and medium time format) of the application's locale.
package com.inet.remote.gui.echo2;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.util.Date;
import java.util.Locale;

import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.TextField;

public class DateTextField extends Grid
{
    private final TextField field = new TextField();

    private boolean useTime;

    public DateTextField()
    {
        super( 1 );
        setInsets( new Insets( 0 ) );
        add( field ); // callers rely on the text field being the first child
    }

    /** With time the text shows and accepts a time too; a date alone is still accepted. */
    public void setUseTime( boolean useTime )
    {
        Date date = getDate();
        this.useTime = useTime;
        if( date != null )
        {
            setDate( date );
        }
    }

    public void setDate( Date date )
    {
        field.setText( date == null ? "" : format( useTime ).format( date ) );
    }

    /** Returns the date of the text, or null if the whole text is no date. */
    public Date getDate()
    {
        String text = field.getText() == null ? "" : field.getText().trim();
        for( int i = useTime ? 0 : 1; i < 2; i++ )
        {
            ParsePosition pos = new ParsePosition( 0 );
            Date date = format( i == 0 ).parse( text, pos );
            if( date != null && pos.getIndex() == text.length() )
            {
                return date;
            }
        }
        return null;
    }

    @Override
    public void setWidth( Extent width )
    {
        super.setWidth( width );
        field.setWidth( width );
    }

    private static DateFormat format( boolean withTime )
    {
        ApplicationInstance app = ApplicationInstance.getActive();
        Locale locale = app == null || app.getLocale() == null ? Locale.getDefault() : app.getLocale();
        DateFormat format = withTime ? DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.MEDIUM, locale )
                        : DateFormat.getDateInstance( DateFormat.SHORT, locale );
        format.setLenient( false );
        return format;
    }
}

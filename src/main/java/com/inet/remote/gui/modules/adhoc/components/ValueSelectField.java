package com.inet.remote.gui.modules.adhoc.components;

import java.util.ArrayList;
import java.util.List;

import nextapp.echo2.app.SelectField;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;

/**
 * A select field that shows labels and reports the value behind the chosen one.
 */
public class ValueSelectField extends SelectField
{
    /**
     * Hears the value the user chooses.
     */
    public interface SelectionListener
    {
        void selectionChanged( Object value );
    }

    private final List<SelectionListener> listeners = new ArrayList<SelectionListener>();

    /**
     * @param values the values
     * @param labels the label of each value
     */
    public ValueSelectField( final Object[] values, String[] labels )
    {
        super( labels );
        addActionListener( new ActionListener()
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                int index = getSelectedIndex();
                Object value = index >= 0 && index < values.length ? values[index] : null;
                for( SelectionListener listener : new ArrayList<SelectionListener>( listeners ) )
                {
                    listener.selectionChanged( value );
                }
            }
        } );
    }

    public void addSelectionListener( SelectionListener listener )
    {
        listeners.add( listener );
    }
}

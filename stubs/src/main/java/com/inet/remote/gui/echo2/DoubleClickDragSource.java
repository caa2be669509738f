// Stand-in for the report server's remote GUI framework: a drag source whose action listeners hear
// a double click on it. Dragging works through the Echo2 Extras client part; the client part that
// sends the double click (input "dblAction") is missing, so in the stand-in only drops arrive.
package com.inet.remote.gui.echo2;

import java.util.EventListener;

import nextapp.echo2.app.Component;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.extras.app.DragSource;

public class DoubleClickDragSource extends DragSource
{
    public DoubleClickDragSource( Component component )
    {
        super( component );
    }

    public void addActionListener( ActionListener listener )
    {
        getEventListenerList().addListener( ActionListener.class, listener );
    }

    @Override
    public void processInput( String name, Object value )
    {
        super.processInput( name, value );
        if( "dblAction".equals( name ) )
        {
            ActionEvent e = new ActionEvent( this, "dblActionCommand" );
            for( EventListener l : getEventListenerList().getListeners( ActionListener.class ) )
            {
                ((ActionListener)l).actionPerformed( e );
            }
        }
    }
}

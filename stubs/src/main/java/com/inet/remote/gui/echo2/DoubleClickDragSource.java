// Stand-in for the report server's remote GUI framework: a drag source that takes action listeners
// for a double click on it. Dragging works through the Echo2 Extras client part; the client part that
// sends the double click is missing, so in the stand-in only drops arrive and the listeners are not called.
package com.inet.remote.gui.echo2;

import nextapp.echo2.app.Component;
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
}

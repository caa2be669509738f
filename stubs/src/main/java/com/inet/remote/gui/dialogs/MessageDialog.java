// Stand-in for the report server's remote GUI framework: a modal message window with an OK button.
package com.inet.remote.gui.dialogs;

import com.inet.remote.gui.style.AdHocStyles;

import nextapp.echo2.app.Button;
import nextapp.echo2.app.Color;
import nextapp.echo2.app.Column;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;

public class MessageDialog extends nextapp.echo2.app.WindowPane
{
    public static final int TYPE_ERROR = 2;

    /**
     * @param type TYPE_ERROR shows the text in red
     */
    public MessageDialog( String title, String text, int type )
    {
        super( title, new Extent( 380 ), new Extent( 180 ) );
        setStyleName( AdHocStyles.windowDialog.getName() );
        setModal( true );
        Column column = new Column();
        column.setCellSpacing( new Extent( 12 ) );
        Label label = new Label( text );
        label.setStyleName( AdHocStyles.labelOnPageBG.getName() );
        if( type == TYPE_ERROR )
        {
            label.setForeground( new Color( 0xB00000 ) );
        }
        column.add( label );
        Button ok = new Button( "OK" );
        ok.setStyleName( AdHocStyles.buttonSmall.getName() );
        ok.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                getParent().remove( MessageDialog.this );
            }
        } );
        column.add( ok );
        add( column );
    }
}

// Stand-in for the report server's remote GUI framework: small layout helpers.
package com.inet.remote.gui.template;

import com.inet.remote.gui.style.AdHocStyles;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.layout.GridLayoutData;

public class LayoutHelper
{
    /**
     * Returns a full-width row with the title as a bold label (its first child) on the left and the
     * component, if any, on the right.
     */
    public static Grid createHeaderRow( String title, Component component )
    {
        Grid row = new Grid( 2 );
        row.setWidth( new Extent( 99, Extent.PERCENT ) );
        row.setInsets( new Insets( 2, 0 ) );
        Label label = new Label( title );
        label.setStyleName( AdHocStyles.labelOnPageBGBold.getName() );
        row.add( label );
        if( component != null )
        {
            if( component.getLayoutData() == null )
            {
                GridLayoutData layout = new GridLayoutData();
                layout.setAlignment( new Alignment( Alignment.RIGHT, Alignment.CENTER ) );
                component.setLayoutData( layout );
            }
            row.add( component );
        }
        return row;
    }
}

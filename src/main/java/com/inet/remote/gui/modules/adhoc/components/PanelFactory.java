package com.inet.remote.gui.modules.adhoc.components;

import com.inet.remote.gui.template.LayoutHelper;

import nextapp.echo2.app.Component;
import nextapp.echo2.app.ContentPane;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.ImageReference;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.SplitPane;

/**
 * A pane with a title row (icon, title and a tool bar on the right) over its content.
 */
public class PanelFactory extends ContentPane
{
    private PanelFactory()
    {
    }

    /**
     * @param content the content
     * @param title the title, null for none
     * @param icon the icon of the title, null for none
     * @return the panel
     */
    public static PanelFactory create( Component content, String title, ImageReference icon )
    {
        return create( content, title, icon, null );
    }

    /**
     * @param content the content
     * @param title the title, null for none
     * @param icon the icon of the title, null for none
     * @param toolbar the component on the right of the title row, null for none
     * @return the panel; without title, icon and tool bar it holds the content alone
     */
    public static PanelFactory create( Component content, String title, ImageReference icon, Component toolbar )
    {
        PanelFactory panel = new PanelFactory();
        if( title == null && icon == null && toolbar == null )
        {
            panel.add( content );
            return panel;
        }
        Grid header = LayoutHelper.createHeaderRow( title, toolbar );
        ((Label)header.getComponent( 0 )).setIcon( icon );
        SplitPane split = new SplitPane( SplitPane.ORIENTATION_VERTICAL_TOP_BOTTOM, new Extent( 26 ) );
        split.add( header );
        // The content may carry GridLayoutData (GroupsPage's table), which a SplitPane can't render.
        Grid body = new Grid( 1 );
        body.setWidth( new Extent( 100, Extent.PERCENT ) );
        body.add( content );
        split.add( body );
        panel.add( split );
        return panel;
    }
}

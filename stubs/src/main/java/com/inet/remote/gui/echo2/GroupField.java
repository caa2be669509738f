// Stand-in for the report server's remote GUI framework: a titled group (a column whose first child
// is the bold title; the style gives it a frame).
package com.inet.remote.gui.echo2;

import com.inet.remote.gui.style.AdHocStyles;

import nextapp.echo2.app.Column;
import nextapp.echo2.app.Label;

public class GroupField extends Column
{
    public GroupField( String title )
    {
        Label label = new Label( title );
        label.setStyleName( AdHocStyles.labelOnPageBGBold.getName() );
        add( label );
    }
}

package com.inet.remote.gui.modules.adhoc.page.vlinking;

import com.inet.adhoc.base.model.FieldVO;
import com.inet.adhoc.base.model.TableSourceVO;
import com.inet.remote.gui.modules.adhoc.components.SelectionList;
import com.inet.remote.gui.modules.adhoc.page.VisualLinkingPage;
import com.inet.remote.gui.style.AdHocStyles;

import java.util.List;

import nextapp.echo2.app.Button;
import nextapp.echo2.app.Color;
import nextapp.echo2.app.Column;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.WindowPane;

/**
 * The window of one table source on the join canvas: a button per field, each row ROW px high
 * below a title of TITLE px, so the canvas can tell where a field's row is. Clicking a field hands
 * it to the canvas; moving or resizing redraws the links; closing removes the table.
 */
public class JoinHighlight extends WindowPane
{
    static final int            TITLE = 22, ROW = 18;

    private static final Color  SELECTED = new Color( 0xC5D9F1 );

    private final JoinCanvas    canvas;

    private final TableSourceVO source;

    private final List<FieldVO> fields;

    private final Column        column = new Column();

    JoinHighlight( JoinCanvas canvas, TableSourceVO source, List<FieldVO> fields )
    {
        // wide enough for the title between the icon and the close button
        super( source.getAlias(), new Extent( Math.max( 180, 9 * source.getAlias().length() + 60 ) ), new Extent( Math.min( 300, TITLE + ROW * fields.size() + 6 ) ) );
        this.canvas = canvas;
        this.source = source;
        this.fields = fields;
        setStyleName( AdHocStyles.windowDialog.getName() );
        setTitleHeight( new Extent( TITLE ) );
        setInsets( new Insets( 0 ) );
        setIcon( source.getType() == 1 ? VisualLinkingPage.viewIcon : source.getType() == 2 ? VisualLinkingPage.spIcon : VisualLinkingPage.tableIcon );
        setDefaultCloseOperation( DO_NOTHING_ON_CLOSE );
        for( FieldVO field : fields )
        {
            Button button = new Button( field.getName(), SelectionList.getFieldIcon( field ) );
            button.setStyleName( AdHocStyles.buttonInTable.getName() );
            button.setHeight( new Extent( ROW ) );
            button.setWidth( new Extent( 100, Extent.PERCENT ) );
            button.addActionListener( e -> canvas.fieldClicked( this, field ) );
            column.add( button );
        }
        add( column );
    }

    TableSourceVO getSource()
    {
        return source;
    }

    /**
     * @return the y of the middle of the field's row on the canvas, without the border (the link
     *         editor adds it), kept inside the window
     */
    int getFieldY( FieldVO field )
    {
        int y = TITLE + ROW * Math.max( 0, fields.indexOf( field ) ) + ROW / 2;
        return getPositionY().getValue() + Math.min( y, getHeight().getValue() - ROW / 2 );
    }

    /**
     * Marks the chosen field, clears the mark of any other.
     */
    void highlight( FieldVO field )
    {
        clearHighlight();
        ((Button)column.getComponent( fields.indexOf( field ) )).setBackground( SELECTED );
    }

    public void clearHighlight()
    {
        for( int i = 0; i < column.getComponentCount(); i++ )
        {
            column.getComponent( i ).setBackground( null );
        }
    }

    /**
     * Redraws the links that end at this window.
     */
    public void updateLinks()
    {
        canvas.layoutLinks( this );
    }

    @Override
    public void processInput( String name, Object value )
    {
        super.processInput( name, value );
        if( INPUT_CLOSE.equals( name ) )
        {
            canvas.removeTable( this );
        }
        else
        {
            updateLinks();
        }
    }
}

package com.inet.remote.gui.modules.adhoc.components;

import com.inet.remote.gui.i18n.Msg;
import com.inet.remote.gui.modules.adhoc.AdHocIcons;
import com.inet.remote.gui.style.AdHocStyles;

import nextapp.echo2.app.Button;
import nextapp.echo2.app.Color;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.ImageReference;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.ResourceImageReference;
import nextapp.echo2.app.Row;
import nextapp.echo2.app.SelectField;
import nextapp.echo2.app.Table;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.list.ListSelectionModel;
import nextapp.echo2.app.table.TableCellRenderer;
import nextapp.echo2.app.text.TextComponent;

/**
 * A table of a {@link DataTableModel} with single selection. It renders the button column (remove), the
 * move column (up and down) and the edit column of a {@link RowTableModel} itself, the other cells
 * through the default renderers set by the page. The header is hidden unless the page shows it; a
 * click on a header cell of the default header renderer sorts by that column.
 */
public class DataTable extends Table
{
    private static final ResourceImageReference upIcon = AdHocIcons.getIcon( "SortUp.png" );

    private static final ResourceImageReference downIcon = AdHocIcons.getIcon( "SortDown.png" );

    private static final ResourceImageReference removeIcon = AdHocIcons.getIcon( "Delete.png" );

    private final Msg msg;

    private Row toolbar;

    private int sortColumn = -1;

    private boolean ascending;

    // the selection the page asks for, and whether the rendered rows hold text or select fields
    private boolean selectable, editors;

    /**
     * @param model the model
     * @param msg the texts
     */
    public DataTable( DataTableModel model, Msg msg )
    {
        super( model );
        this.msg = msg;
        setSelectionEnabled( true );
        setSelectionBackground( new Color( 0xC5D9F1 ) );
        getSelectionModel().setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        setHeaderVisible( false );
        setDefaultHeaderRenderer( new TableCellRenderer()
        {
            @Override
            public Component getTableCellRendererComponent( Table table, Object value, final int column, int row )
            {
                Button header = new Button( value == null ? "" : text( value.toString() ) );
                header.setStyleName( AdHocStyles.buttonInTableHeader.getName() );
                header.addActionListener( e -> sort( column ) );
                return header;
            }
        } );
    }

    /**
     * @return the model; reads super.getModel(), since a subclass may route getModel() here
     */
    public DataTableModel getDataModel()
    {
        return (DataTableModel)super.getModel();
    }

    /**
     * Sets the renderer of every new column to the one that draws the button columns.
     */
    @Override
    public void createDefaultColumnsFromModel()
    {
        super.createDefaultColumnsFromModel();
        // runs in the constructor of Table too, before the fields of this class are set
        TableCellRenderer renderer = new CellRenderer();
        for( int i = 0; i < getColumnModel().getColumnCount(); i++ )
        {
            getColumnModel().getColumn( i ).setCellRenderer( renderer );
        }
    }

    /**
     * A selectable row of Echo2 swallows the mouse press in the browser, so a text or select field in
     * it could not be clicked: rows with such fields are not selectable while they are shown.
     */
    @Override
    public void setSelectionEnabled( boolean enabled )
    {
        selectable = enabled;
        super.setSelectionEnabled( enabled && !editors );
    }

    @Override
    protected void doRender()
    {
        editors = false;
        super.doRender();
        super.setSelectionEnabled( selectable && !editors );
    }

    private static boolean hasEditor( Component c )
    {
        if( c instanceof TextComponent || c instanceof SelectField )
        {
            return true;
        }
        for( Component child : c == null ? new Component[0] : c.getComponents() )
        {
            if( hasEditor( child ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the buttons move up, move down and remove for the selected row, created once
     */
    public Component getToolbar()
    {
        if( toolbar == null )
        {
            toolbar = new Row();
            toolbar.add( createButton( upIcon, "DataTable.moveUp", e -> move( getSelectedRow(), true ) ) );
            toolbar.add( createButton( downIcon, "DataTable.moveDown", e -> move( getSelectedRow(), false ) ) );
            toolbar.add( createButton( removeIcon, "DataTable.remove", e -> removeRowAt( getSelectedRow() ) ) );
        }
        return toolbar;
    }

    /**
     * @return a small component for the header row over the table: the tool bar
     */
    public Component getHeaderComponent()
    {
        return getToolbar();
    }

    private int getSelectedRow()
    {
        int row = getSelectionModel().getMinSelectedIndex();
        return isSelectionEnabled() && row < getDataModel().getRowCount() ? row : -1;
    }

    private void move( int row, boolean up )
    {
        if( row >= 0 )
        {
            DataTableModel model = getDataModel();
            int newRow = model.moveRow( row, up );
            model.fireTableDataChanged();
            getSelectionModel().setSelectedIndex( newRow, true );
        }
    }

    private void removeRowAt( int row )
    {
        // a model with a remove column removes only the rows that show a remove button
        int buttons = getDataModel().getButtonColumn();
        if( row >= 0 && (buttons < 0 || getDataModel().getValueAt( buttons, row ) != null) )
        {
            getSelectionModel().clearSelection();
            getDataModel().removeRow( row );
        }
    }

    private void sort( int column )
    {
        if( getDataModel() instanceof RowTableModel )
        {
            ascending = column != sortColumn || !ascending;
            sortColumn = column;
            getSelectionModel().clearSelection();
            ((RowTableModel)getDataModel()).sortByColumn( column, ascending );
        }
    }

    private String text( String key )
    {
        String text = msg.getMsg( key );
        return text == null ? key : text;
    }

    private Button createButton( ImageReference icon, String toolTipKey, ActionListener listener )
    {
        Button button = new Button( icon );
        button.setStyleName( AdHocStyles.buttonInTable.getName() );
        if( toolTipKey != null )
        {
            button.setToolTipText( text( toolTipKey ) );
        }
        button.addActionListener( listener );
        return button;
    }

    /**
     * Draws the button columns; delegates the other cells to the default renderer of the column class.
     */
    private class CellRenderer implements TableCellRenderer
    {
        @Override
        public Component getTableCellRendererComponent( Table table, Object value, int column, final int row )
        {
            DataTableModel model = getDataModel();
            RowTableModel rows = model instanceof RowTableModel ? (RowTableModel)model : null;
            boolean buttons = column == model.getButtonColumn()
                || (rows != null && (column == rows.getMoveColumnIndex() || column == rows.getNameColumn()));
            if( !buttons )
            {
                TableCellRenderer renderer = getDefaultRenderer( model.getColumnClass( column ) );
                Component c = (renderer != null ? renderer : DEFAULT_TABLE_CELL_RENDERER).getTableCellRendererComponent( table, value, column, row );
                editors |= hasEditor( c );
                return c;
            }
            if( value == null )
            {
                return new Label();
            }
            if( column == model.getButtonColumn() )
            {
                return createButton( removeIcon, "DataTable.remove", e -> removeRowAt( row ) );
            }
            if( column == rows.getNameColumn() )
            {
                Button edit = createButton( rows.getIcon(), null, e -> rows.edit( row ) );
                edit.setToolTipText( rows.getTitle() );
                return edit;
            }
            Row move = new Row();
            move.add( createButton( upIcon, "DataTable.moveUp", e -> move( row, true ) ) );
            move.add( createButton( downIcon, "DataTable.moveDown", e -> move( row, false ) ) );
            return move;
        }
    }
}

package com.inet.remote.gui.modules.adhoc.components;

import nextapp.echo2.app.table.AbstractTableModel;

/**
 * Model of a {@link DataTable}. The table draws the remove button of a row in the button column
 * itself, where the value of that cell is not null.
 */
public abstract class DataTableModel extends AbstractTableModel
{
    /**
     * @return the column with the remove button, -1 for none
     */
    public int getButtonColumn()
    {
        return -1;
    }

    /**
     * The default value of a cell, not null, so the table draws its buttons there.
     */
    @Override
    public Object getValueAt( int column, int row )
    {
        return Integer.valueOf( row );
    }

    /**
     * Removes the row. The default only tells the listeners: subclasses remove from their data first.
     * @param row the row
     */
    public void removeRow( int row )
    {
        fireTableRowsDeleted( row, row );
    }

    /**
     * Moves the row one up or down. The table refreshes itself afterwards.
     * @param row the row
     * @param up true: up, false: down
     * @return the new index of the row; the default moves nothing
     */
    public int moveRow( int row, boolean up )
    {
        return row;
    }
}

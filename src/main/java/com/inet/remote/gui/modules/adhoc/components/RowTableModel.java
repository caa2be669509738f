package com.inet.remote.gui.modules.adhoc.components;

import com.inet.adhoc.base.AHBaseUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nextapp.echo2.app.ImageReference;

/**
 * Model of a table whose rows are the elements of a list: a move column (up and down buttons), an
 * edit column (a button with {@link #getIcon()} and {@link #getTitle()} that calls {@link #edit(int)})
 * and sorting by a column.
 */
public abstract class RowTableModel extends DataTableModel
{
    private int moveFrom = -1;

    private boolean moveUp;

    /**
     * @return the column with the up and down buttons, -1 for none
     */
    public int getMoveColumnIndex()
    {
        return -1;
    }

    /**
     * @return the column with the edit button, -1 for none
     */
    public int getNameColumn()
    {
        return -1;
    }

    /**
     * Called by the edit button of the row.
     * @param row the row
     */
    public void edit( int row )
    {
    }

    /**
     * @return the icon of the edit button
     */
    public ImageReference getIcon()
    {
        return null;
    }

    /**
     * @return the tool tip of the edit button
     */
    public String getTitle()
    {
        return null;
    }

    /**
     * Sorts the rows by the values of a column, called by a click on its header. A model that
     * implements it with {@link #sortList(int, boolean, List)} gets its rows moved by the default
     * {@link #moveRow(int, boolean)} as well.
     * @param column the column
     * @param ascending the direction
     * @return what sortList returns, -1 if the model does not sort
     */
    public int sortByColumn( int column, boolean ascending )
    {
        return -1;
    }

    /**
     * Moves the row through {@link #sortByColumn(int, boolean)}: while a move is pending, sortList
     * moves the row in the list it is given instead of sorting.
     */
    @Override
    public int moveRow( int row, boolean up )
    {
        moveFrom = row;
        moveUp = up;
        try
        {
            int result = sortByColumn( getMoveColumnIndex(), up );
            return result < 0 ? row : result;
        }
        finally
        {
            moveFrom = -1;
        }
    }

    /**
     * Sorts the list of the rows by the texts (toString) of the values of the column (row i is element i).
     * @param column the column
     * @param ascending the direction
     * @param list the list of the rows
     * @return the new index of the row if a move is pending, else the column
     */
    public <T> int sortList( int column, final boolean ascending, List<T> list )
    {
        if( moveFrom >= 0 )
        {
            return moveListRow( moveFrom, moveUp, list );
        }
        List<Object[]> rows = new ArrayList<Object[]>();
        for( int i = 0; i < list.size(); i++ )
        {
            rows.add( new Object[] { String.valueOf( getValueAt( column, i ) ), list.get( i ) } );
        }
        Collections.sort( rows, ( a, b ) -> AHBaseUtils.compareStrings( (String)a[0], (String)b[0], true ) * (ascending ? 1 : -1) );
        for( int i = 0; i < rows.size(); i++ )
        {
            @SuppressWarnings( "unchecked" )
            T element = (T)rows.get( i )[1];
            list.set( i, element );
        }
        fireTableDataChanged();
        return column;
    }

    /**
     * Swaps an element of the list with its neighbour above or below.
     * @param row the index of the element
     * @param up true: with the one above, false: below
     * @param list the list
     * @return the new index, or row if it cannot move
     */
    public int moveListRow( int row, boolean up, List<?> list )
    {
        int to = up ? row - 1 : row + 1;
        if( list == null || row < 0 || row >= list.size() || to < 0 || to >= list.size() )
        {
            return row;
        }
        Collections.swap( list, row, to );
        return to;
    }
}

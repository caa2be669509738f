/*
 * Shows a list of datasources in a two-column table of name and driver, and reports the selected
 * row as a DatasourceVO. setPageData stores the list, sorts it by name ignoring case and refreshes
 * the table. The anonymous table model reads the stored datasources field on every call, so the
 * table always mirrors it. A double click asks the navigation listener for the next page, and any
 * other table action publishes the current choice as a property change. setUserChoices looks the
 * choice up in the stored list, so it should follow setPageData.
 */
package com.inet.remote.gui.modules.adhoc.page;

import com.inet.adhoc.base.model.DatasourceVO;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.model.VOList;
import com.inet.adhoc.base.page.PageType;
import com.inet.remote.gui.echo2.DoubleClickTable;
import com.inet.remote.gui.i18n.Msg;
import com.inet.remote.gui.style.AdHocStyles;

import java.util.Collections;
import java.util.Comparator;

import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.Table;
import nextapp.echo2.app.TaskQueueHandle;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.table.AbstractTableModel;
import nextapp.echo2.app.table.TableCellRenderer;

public class DatasourcePage extends AbstractPage
{
    /**
     * Echo2 passes the column before the row to getValueAt. Column 0 is the name and any other
     * column is the driver. The model holds no data of its own and reads the page's datasources
     * field each time.
     */
    private Table datasourceTable = new DoubleClickTable( new AbstractTableModel()
    {

        @Override
        public Object getValueAt( int column, int row )
        {
            // Before setPageData, or without a list, cells are null, and the cell renderer turns
            // null into an empty label.
            if( datasources == null || datasources.getVOList( ) == null ) return null;
            DatasourceVO vo = datasources.getVOList( ).get( row );
            return column == 0 ? vo.getName( ) : vo.getDriver( );
        }

        @Override
        public int getRowCount( )
        {
            // With no page data the table has zero rows.
            return datasources == null ? 0 : datasources.getSize( );
        }

        public int getColumnCount( )
        {
            return 2;
        }

        @Override
        public String getColumnName( int column )
        {
            // Headers are localized through msg with the keys Name and Driver.
            return msg.getMsg( column == 0 ? "Name" : "Driver" );
        }

    } );

    private VOList<DatasourceVO> datasources;

    private final Msg msg;

    public DatasourcePage( final Msg msg )
    {
        super( PageType.Datasource );
        this.msg = msg;
        add( datasourceTable );
        datasourceTable.addActionListener( new ActionListener()
        {
            public void actionPerformed( final ActionEvent e )
            {
                // The double-click command comes from DoubleClickTable. Any other action command
                // is reported as changed user data carrying the selected DatasourceVO, or null
                // when nothing is selected.
                if( "dblActionCommand".equals( e.getActionCommand( ) ) )
                {
                    // a double click moves on to the next page
                    setEnabled( false );
                    // The page stays disabled while the navigation listener handles ACTION_NEXT
                    // and is enabled again once that call returns.
                    getNavigationListener( ).actionPerformed( new ActionEvent( e.getSource( ), "ACTION_NEXT" ) );
                    setEnabled( true );
                }
                else
                {
                    firePropertyChange( "PROP_USER_DATA_CHANGE", getPageType( ), getUserChoices( ) );
                }
            }
        } );
        datasourceTable.setDefaultHeaderRenderer( new TableCellRenderer()
        {
            public Component getTableCellRendererComponent( Table table, Object value, int column, int row )
            {
                // Headers are drawn as disabled buttons, so they take the header button style
                // without reacting to clicks.
                Button result = new Button( value.toString( ) );
                result.setStyleName( AdHocStyles.buttonInTableHeader.getName( ) );
                result.setEnabled( false );
                return result;
            }
        } );
        datasourceTable.setDefaultRenderer( Object.class, new TableCellRenderer()
        {

            public Component getTableCellRendererComponent( Table table, Object value, int column, int row )
            {
                // The line wrap is turned off, so long names and drivers stay on one line.
                Label label = new Label( value == null ? "" : value.toString( ) );
                label.setLineWrap( false );
                label.setStyleName( "plain" );
                return label;

            }
        } );
        datasourceTable.setSelectionEnabled( true );
        datasourceTable.setEnabled( true );
        datasourceTable.setStyleName( AdHocStyles.tableList.getName( ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public VO getUserChoices( )
    {
        // This returns -1 when nothing is selected; when several rows are selected, the highest
        // index is used.
        int selected = datasourceTable.getSelectionModel( ).getMaxSelectedIndex( );
        if( selected == -1 ) return null;
        // The column comes first: column 0 gives the name and column 1 the driver of the selected
        // row.
        String name = (String)datasourceTable.getModel( ).getValueAt( 0, selected );
        String driver = (String)datasourceTable.getModel( ).getValueAt( 1, selected );
        return new DatasourceVO( name, driver );
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings( "unchecked" )
    @Override
    public void setPageData( VO pageData )
    {
        // pageData must be a VOList of DatasourceVO or null; null empties the table.
        setEnabled( true );
        datasources = (VOList<DatasourceVO>)pageData;
        if( datasources != null && datasources.getVOList( ) != null )
        {
            // The list that getVOList returns is reordered in place, so row indexes,
            // getUserChoices and setUserChoices all see the sorted order. Example: Beta, alpha,
            // Gamma become alpha, Beta, Gamma.
            Collections.sort( datasources.getVOList( ), new Comparator<DatasourceVO>()
            {

                public int compareByName( DatasourceVO vo1, DatasourceVO vo2 )
                {
                    return vo1.getName( ).toLowerCase( ).compareTo( vo2.getName( ).toLowerCase( ) );
                }

                public int compare( DatasourceVO vo1, DatasourceVO vo2 )
                {
                    return compareByName( vo1, vo2 );
                }
            } );
        }
        ( (AbstractTableModel)datasourceTable.getModel( ) ).fireTableDataChanged( );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setUserChoices( VO userData )
    {
        // A null choice only clears the selection. With no datasources loaded, a non-null choice
        // leaves the selection as it is.
        if( userData == null )
        {
            datasourceTable.getSelectionModel( ).clearSelection( );
        }
        else if( datasources != null && datasources.getSize( ) > 0 )
        {
            // The lookup relies on DatasourceVO equality, and the bounds check keeps the index
            // inside the table's current rows.
            int i = datasources.getVOList( ).indexOf( userData );
            if( i >= 0 && i <= datasourceTable.getModel( ).getRowCount( ) - 1 )
            {
                datasourceTable.getSelectionModel( ).setSelectedIndex( i, true );
            }
            else
            {
                datasourceTable.getSelectionModel( ).clearSelection( );
                // When the choice is not in the list, the selection is cleared. Listeners are then
                // told that the choice is null, through a one-shot task queue that removes itself
                // after running. Without an active application no notice is sent.
                final ApplicationInstance app = ApplicationInstance.getActive( );
                if( app != null )
                {
                    final TaskQueueHandle taskQueue = app.createTaskQueue( );
                    app.enqueueTask( taskQueue, new Runnable()
                    {
                        public void run( )
                        {
                            firePropertyChange( "PROP_USER_DATA_CHANGE", getPageType( ), null );
                            app.removeTaskQueue( taskQueue );
                        }
                    } );
                }
            }
        }
    }
}

/*
 * Lets the user build an ordered list of column groups and returns it as the page's user choices.
 * The left side of a split pane is either a column list, where a shortcut adds a group for a
 * column, or a hint panel when the page is shown as a ready report. The right side is a table with
 * one row per group. Its renderer builds a fresh component for every cell: field label or field
 * drop-down, time-period menu and sort-order menu. The page must receive setPageData before cells
 * render, because the drop-down models read the page columns. Drop-downs are recorded per row, and
 * actionPerformed reads the choice back into the group.
 */
package com.inet.remote.gui.modules.adhoc.page;

import com.inet.adhoc.base.model.FieldVO;
import com.inet.adhoc.base.model.GroupVO;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.model.VOList;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.base.xml.XMLSerializableBoolean;
import com.inet.remote.gui.echo2.PreventSelectionSplitPane;
import com.inet.remote.gui.i18n.Msg;
import com.inet.remote.gui.modules.adhoc.AdHocModule;
import com.inet.remote.gui.modules.adhoc.AdHocIcons;
import com.inet.remote.gui.modules.adhoc.components.DataTable;
import com.inet.remote.gui.modules.adhoc.components.DataTableModel;
import com.inet.remote.gui.modules.adhoc.components.PanelFactory;
import com.inet.remote.gui.modules.adhoc.components.RowTableModel;
import com.inet.remote.gui.modules.adhoc.components.SelectionList;
import com.inet.remote.gui.style.AdHocStyles;

import echopointng.MenuItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.ImageReference;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.ResourceImageReference;
import nextapp.echo2.app.SelectField;
import nextapp.echo2.app.Table;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.layout.GridLayoutData;
import nextapp.echo2.app.list.DefaultListModel;
import nextapp.echo2.app.table.TableCellRenderer;

/**
 * The page to define column groups.<br>
 * UserData is {@link VOList}<{@link GroupVO}>
 */
public class GroupsPage extends AbstractPage implements ActionListener
{

    /**
     * Icon that getIcon of the add-group shortcut returns.
     */
    private static final ResourceImageReference linkIcon = AdHocIcons.getIcon( "t_visuallinking_16.gif" );

    private DataTable groupsTable;

    /**
     * One table row per element, in list order; setUserChoices replaces the whole list and
     * getUserChoices hands back this same object.
     */
    private VOList<GroupVO> groups = new VOList<GroupVO>( new ArrayList<GroupVO>() );

    /**
     * Lists the page columns; its shortcut appends a group for the chosen column.
     */
    private SelectionList columnSelector;

    /**
     * In this class it is read only for its data view flag when column lists are set in
     * setPageData.
     */
    private final AdHocModule pageContext;

    /**
     * true if the page is rendered as a ready report, false if used in the universal wizard
     */
    private boolean readyReport;

    /**
     * To retrieve the message strings
     */
    private final Msg msg;

    /**
     * The label with information about restricted columns
     */
    private Label restrictedLabel;

    /**
     * The list of columns set as page data.
     */
    private VOList<FieldVO> pageData;

    /**
     * Maps {@link GroupVO} to their associated {@link FieldVO} objects.
     */
    private Map<GroupVO, FieldVO> groupFields = new HashMap<GroupVO, FieldVO>();

    /**
     * A list model for the {@link FieldVO} objects of the page data.
     */
    private FieldListModel defaultFieldModel = new FieldListModel();

    /**
     * Maps the index of the group in the Group table to the select field rendered for this group.
     */
    private Map<Integer, SelectField> fieldSelectors = new HashMap<Integer, SelectField>();

    /**
     * Slot 0 holds either columnSelector or restrictedPanel, as setPageData chooses; slot 1 holds
     * the groups panel.
     */
    private PreventSelectionSplitPane splitPane;

    /**
     * Built once and swapped into slot 0 for ready reports, so repeated page switches reuse the
     * same component.
     */
    private Component restrictedPanel;

    /**
     * @param msg The msg instance
     * @param pageContext {@link AdHocModule}
     */
    public GroupsPage( final Msg msg, final AdHocModule pageContext )
    {
        super( PageType.Groups );
        this.msg = msg;
        this.pageContext = pageContext;

        splitPane = new PreventSelectionSplitPane();
        splitPane.setStyleName( AdHocStyles.splitDefault.getName() );
        splitPane.setResizable( true );
        splitPane.setSeparatorPosition( new Extent( 200 ) );

        // column selector
        columnSelector = new SelectionList( "Columns.data", "Columns.dragColumn", msg, false );
        // Added first so the column list starts in slot 0; setPageData may later replace it there.
        splitPane.add( columnSelector );

        restrictedPanel = createRestrictedPanel();

        // table for groups
        groupsTable = new DataTable( createGroupTableModel(), msg );
        // With a ready report the columns are 0 icon, 1 field drop-down, 2 time period, 3 sort
        // order; otherwise they are 0 field label, 1 time period, 2 sort order. Every call creates
        // a new component.
        groupsTable.setDefaultRenderer( Object.class, new TableCellRenderer()
        {
            @Override
            public Component getTableCellRendererComponent( final Table table, final Object value, final int column, final int row )
            {
                // For example, readyReport true gives time period at column 2 and sort order at 3;
                // false gives 1 and 2.
                final boolean showTimePeriod = column == (readyReport ? 2 : 1);
                final boolean showSortOrder = column == 1 + (readyReport ? 2 : 1);

                if( column == 0 )
                {
                    // Columns
                    FieldVO field = (FieldVO)value;
                    final Label label;
                    if( readyReport )
                    {
                        // Only the icon appears here, because the field's name is already shown by
                        // the drop-down in column 1.
                        label = new Label( SelectionList.getFieldIcon( field ) );
                    }
                    else
                    {
                        label = new Label( field.getDisplayName( getModule().isDataViewMode() ), SelectionList.getFieldIcon( field ) );
                    }
                    label.setStyleName( "plain" );
                    return label;
                }
                else if( readyReport && column == 1 )
                {
                    // column selector
                    GroupVO group = getGroup( row );
                    // The model is based on the field the group had when setUserChoices loaded it.
                    // A group added later has no map entry, so the lookup gives null and the list
                    // holds only the page columns.
                    final FieldListModel selectorModel = fieldModelFor( groupFields.get( group ) );
                    final SelectField selector = new SelectField( selectorModel );
                    // The row index travels as the action command, and actionPerformed parses it
                    // back to find this selector and group.
                    selector.setActionCommand( "" + row );
                    selector.addActionListener( GroupsPage.this );
                    // A field not in the model gives index 0, so the first entry is shown
                    // selected.
                    final int fieldIndex = selectorModel.indexOfField( group.getField() );
                    selector.setSelectedIndex( fieldIndex );
                    // Replaces the selector from an earlier render of the same row, so
                    // actionPerformed reads the component currently on screen.
                    fieldSelectors.put( row, selector );
                    return selector;
                }
                else if( showTimePeriod || showSortOrder )
                {
                    // time periods and sort order
                    final GroupVO group = getGroup( row );
                    // A group without a date/time field gets only a blank icon in the time-period
                    // column, with no menu.
                    if( showTimePeriod && !group.containsDateTimeField() )
                    {
                        return new Label( SortMenuBar.emptyIcon );
                    }
                    if( group != null )
                    {
                        // Closes over this row's group, so a menu choice is written straight into
                        // the GroupVO and mirrored on the menu bar's display; the value's type
                        // decides which property changes.
                        final ActionListener actionListener = new ActionListener()
                        {
                            @Override
                            public void actionPerformed( final ActionEvent ae )
                            {
                                MenuItem menuItem = (MenuItem)ae.getSource();
                                Object value = menuItem.getAttribute( "KEY_VALUE" );
                                final SortMenuBar bar = (SortMenuBar)menuItem.getRootMenu();
                                if( value instanceof GroupVO.SortOrder )
                                {
                                    group.setSortOrder( (GroupVO.SortOrder)value );
                                    bar.setSortOrder( (GroupVO.SortOrder)value );
                                }
                                else if( value instanceof GroupVO.TimePeriod )
                                {
                                    group.setGroupingByTimePeriod( (GroupVO.TimePeriod)value );
                                    bar.setTimePeriod( (GroupVO.TimePeriod)value );
                                }
                                else if( value instanceof GroupVO.IntervalType )
                                {
                                    group.setIntervalType( (GroupVO.IntervalType)value );
                                    bar.setIntervalType( (GroupVO.IntervalType)value );
                                }
                            }
                        };
                        int fieldType = group.getField().getValueType();
                        SortMenuBar menu = null;
                        // The sort-order column gets the sort-order bar; the time-period column
                        // gets the bar carrying time period, interval type, value type and a
                        // per-row name.
                        if( !showTimePeriod )
                        {
                            menu = new SortMenuBar( actionListener, group.getSortOrder(), true, msg );
                        }
                        else
                        {
                            menu = new SortMenuBar( actionListener, group.getGroupingByTimePeriod(), group.getIntervalType(), msg, fieldType, "Row"
                                + row );
                        }
                        menu.setClickToOpen( true );
                        menu.setKeepAlive( false );
                        // The menu follows the table's enabled state, so a disabled table cannot
                        // change group settings.
                        menu.setEnabled( groupsTable.isEnabled() );
                        return menu;
                    }
                }
                // Reached for columns without a component, such as column 4, or column 3 outside
                // ready reports.
                return new Label( "" );
            }
        } );
        // These widths match the layout used outside ready reports; setPageData sets them again
        // whenever the mode is known.
        groupsTable.getColumnModel().getColumn( 0 ).setWidth( new Extent( 300 ) );
        groupsTable.getColumnModel().getColumn( 1 ).setWidth( new Extent( 20 ) );
        groupsTable.getColumnModel().getColumn( 2 ).setWidth( new Extent( 20 ) );

        GridLayoutData data = new GridLayoutData();
        data.setAlignment( new Alignment( Alignment.LEFT, Alignment.TOP ) );
        groupsTable.setLayoutData( data );
        groupsTable.setRenderId( "GroupsTable" );

        // This panel is also the target component of the add-group shortcut below.
        PanelFactory groupsPanel = PanelFactory.create( groupsTable, msg.getMsg( "Groups.groups" ), null, groupsTable.getToolbar() );
        splitPane.add( groupsPanel );

        add( splitPane );

        // create shortcut action
        SelectionList.ShortcutAction addAction = new SelectionList.ShortcutAction()
        {

            @Override
            public void performAction( VO data )
            {
                if( data instanceof FieldVO )
                {
                    // The new group has no entry in groupFields, and the table is refreshed so the
                    // row appears at the end.
                    groups.getVOList().add( new GroupVO( (FieldVO)data ) );
                    groupsTable.getDataModel().fireTableDataChanged();
                }
            }

            @Override
            public String getShortcutKey()
            {
                return "shortcut.addGroup";
            }

            @Override
            public Component getTargetComponent()
            {
                return groupsPanel;
            }

            @Override
            public ImageReference getIcon()
            {
                return linkIcon;
            }
        };
        columnSelector.addShortcutAction( addAction );
    }

    private DataTableModel createGroupTableModel()
    {
        return new RowTableModel()
        {

            @Override
            public int getColumnCount()
            {
                // Five columns exist even though the renderer fills at most four; the rest fall
                // back to an empty label.
                return 5;
            }

            @Override
            public int getMoveColumnIndex()
            {
                // Column 3 serves as the move column only outside ready reports; -1 turns moving
                // off there.
                return readyReport ? -1 : 3;
            }

            @Override
            public int getRowCount()
            {
                return groups.getSize();
            }

            @Override
            public Object getValueAt( final int column, final int row )
            {
                if( column == 0 )
                {
                    GroupVO group = getGroup( row );
                    // Column 0 carries the group's field, which the renderer casts to FieldVO.
                    return group == null ? null : group.getField();
                }
                else
                {
                    return super.getValueAt( column, row );
                }
            }

            @Override
            public void removeRow( final int rowIndex )
            {
                // Indexes outside 0..rowCount-1 are ignored silently, and the table is left
                // unrefreshed.
                if( rowIndex >= 0 && rowIndex < getRowCount() )
                {
                    groups.getVOList().remove( rowIndex );
                    fireTableDataChanged();
                }
            }

            @Override
            public int sortByColumn( int column, boolean ascending )
            {
                // Sorts the backing group list in place, so row indexes and list indexes stay the
                // same afterwards.
                return sortList( column, ascending, groups.getVOList() );
            }

        };
    }

    /**
     * @param rowIndex The index of the group
     * @return The {@link GroupVO} at position rowIndex. If rowIndex isn't in the range of the groups the method returns null.
     */
    private GroupVO getGroup( int rowIndex )
    {
        // Bounds check so renderer and model calls for stale rows get null rather than an
        // exception.
        if( rowIndex < 0 || rowIndex >= groups.getSize() )
        {
            return null;
        }
        else
        {
            return groups.getVOList().get( rowIndex );
        }
    }

    @SuppressWarnings( "unchecked" )
    @Override
    public void setPageData( final VO pageData )
    {
        // The cast assumes the page data is a list of FieldVO; fieldModelFor and FieldListModel
        // read this field later.
        this.pageData = (VOList<FieldVO>)pageData;
        columnSelector.setFields( this.pageData.getVOList(), !pageContext.isDataViewMode() );

        Object property = getProperty( "KEY_READY_REPORT" );
        // True only when the property is an XMLSerializableBoolean holding true; a missing or
        // other-typed property means false.
        readyReport = property instanceof XMLSerializableBoolean && ((XMLSerializableBoolean)property).getValue();

        // The selectors belong to the old layout; the renderer registers new ones on the next
        // render.
        fieldSelectors.clear();
        if( readyReport )
        {
            // update table and column width for readyReport
            groupsTable.getColumnModel().getColumn( 0 ).setWidth( new Extent( 20 ) ); //Icon width
            // Columns 0-2 are resized to the ready-report order: icon, drop-down, time period.
            groupsTable.getColumnModel().getColumn( 1 ).setWidth( new Extent( 300 ) ); //Col selector width
            groupsTable.getColumnModel().getColumn( 2 ).setWidth( new Extent( 20 ) ); //Time period width

            // Slot 0 is swapped only when it holds the other component, so calling this again in
            // the same mode changes nothing.
            if( splitPane.getComponent( 0 ) != restrictedPanel )
            {
                splitPane.remove( 0 );
                splitPane.add( restrictedPanel, 0 );
            }
        }
        else
        {
            // update table and column width for universal report
            groupsTable.getColumnModel().getColumn( 0 ).setWidth( new Extent( 300 ) );
            groupsTable.getColumnModel().getColumn( 1 ).setWidth( new Extent( 20 ) ); //Time period width
            groupsTable.getColumnModel().getColumn( 2 ).setWidth( new Extent( 20 ) ); //Order width

            if( splitPane.getComponent( 0 ) != columnSelector )
            {
                splitPane.remove( 0 );
                splitPane.add( columnSelector, 0 );
            }
        }
        // The shared model recomputes its data view flag from the new page columns; it has no
        // default field.
        defaultFieldModel.update();
    }

    @Override
    public VO getUserChoices()
    {
        return groups;
    }

    @SuppressWarnings( "unchecked" )
    @Override
    public void setUserChoices( VO userData )
    {
        // The cast assumes a list of GroupVO; null or a list without a backing list becomes an
        // empty, editable list.
        groups = (VOList<GroupVO>)userData;
        groupFields.clear();
        if( groups == null )
        {
            groups = new VOList<GroupVO>();
        }
        if( groups.getVOList() == null )
        {
            groups.setVOList( new ArrayList<GroupVO>() );
        }
        for( GroupVO group : groups.getVOList() )
        {
           // Remembers each group's field as loaded, so a field missing from the page columns can
           // still be offered in that row's drop-down.
           groupFields.put( group, group.getField() );
        }
        // Refreshes every row, since the whole list may have been replaced.
        groupsTable.getDataModel().fireTableDataChanged();
    }

    // --------------------------------utils


    private Component createRestrictedPanel()
    {
        // A one-column grid at 99% height with a centred hint label, titled like the column list
        // it replaces.
        Grid restrictedGrid = new Grid( 1 );
        restrictedGrid.setHeight( new Extent( 99, Extent.PERCENT ) );
        restrictedLabel = new Label( msg.getMsg( "Groups.Columns.Restricted" ) );
        restrictedLabel.setStyleName( AdHocStyles.labelHint.getName() );
        GridLayoutData gld = new GridLayoutData();
        gld.setAlignment( new Alignment( Alignment.CENTER, Alignment.CENTER ) );
        restrictedLabel.setLayoutData( gld );
        restrictedGrid.add( restrictedLabel );

        return PanelFactory.create( restrictedGrid, msg.getMsg( "Columns.data" ), null );
    }

    /**
     * Returns the list model for the column drop down of a group. If groupField is part of the page data the shared model is returned, otherwise a
     * new model that contains groupField as an additional first entry.
     * @param groupField The {@link FieldVO} representing the column the group GroupVO.getField() is associated with.
     * @return The FieldListModel containing all available columns.
     */
    private FieldListModel fieldModelFor( FieldVO groupField )
    {
        // If groupField is among the page columns, the shared model is returned. Otherwise a new
        // model lists it first: with page columns [A, B] and groupField C, the model is [C, A, B]
        // with size 3. A null groupField or empty page data also gives a new model.
        if( groupField != null && pageData != null && pageData.getVOList().size() > 0 )
        {
            for( FieldVO field : pageData.getVOList() )
            {
                if( field.equals( groupField ) )
                {
                    return defaultFieldModel;
                }
            }
        }
        FieldListModel fieldListModel = new FieldListModel( groupField );
        // update reads pageData, so it must already be set.
        fieldListModel.update();
        return fieldListModel;
    }

    /**
     * Model containing the available {@link FieldVO} entries of the page data, optionally with an additional default field.
     */
    private class FieldListModel extends DefaultListModel
    {
        /**
         * Passed to getDisplayName; update clears it when the page columns come from more than one
         * table source.
         */
        private boolean dataViewMode = true;

        private final FieldVO defaultField;

        /**
         * True only when a default field exists and is not among the page columns, which keeps it
         * from being listed twice.
         */
        private boolean hasDefaultField = false;

        /**
         * C'tor
         */
        public FieldListModel()
        {
            defaultField = null;
        }

        /**
         * C'tor to create a model with an additional field
         * @param defaultField The default FieldVO added to the list
         */
        public FieldListModel( final FieldVO defaultField )
        {
            this.defaultField = defaultField;
        }

        public void update()
        {
            // Starts from the module's mode each time, so an earlier reset to false does not
            // persist across updates.
            dataViewMode = getModule().isDataViewMode();
            hasDefaultField = defaultField != null;

            if( pageData.getVOList().size() > 0 )
            {
                String oldName = null;

                for( FieldVO field : pageData.getVOList() )
                {
                    if( field.equals( defaultField ) )
                    {
                        hasDefaultField = false;
                    }
                    // Compares each field's table source with the previous one; sources T1, T1, T2
                    // turn the flag off at the third field.
                    if( oldName != null && !oldName.equals( field.getTableSourceName() ) )
                    {
                        dataViewMode = false;
                    }
                    oldName = field.getTableSourceName();
                }
            }
        }

        @Override
        public Object get( int index )
        {
            FieldVO field = getFieldAt( index );
            // The list shows display names, while getFieldAt gives the FieldVO behind the same
            // index.
            return field.getDisplayName( dataViewMode );
        }

        public FieldVO getFieldAt( int index )
        {
            // With a default field, index 0 maps to it and the rest shift down by one; with [C, A,
            // B], index 2 gives page column B.
            if( hasDefaultField )
            {
                if( index == 0 )
                {
                    return defaultField;
                }
                else
                {
                    index--;
                }
            }
            return pageData.getVOList().get( index );
        }

        public int indexOfField( FieldVO field )
        {
            // Shifts the page-column position by one when the default field occupies index 0; a
            // field not found gives 0, the first entry.
            if( hasDefaultField && field.equals( defaultField ) )
            {
                return 0;
            }
            for( int i = 0; i < pageData.getVOList().size(); i++ )
            {
                if( field.equals( pageData.getVOList().get( i ) ) )
                {
                    return i + (hasDefaultField ? 1 : 0);
                }
            }
            return 0;
        }

        @Override
        public int size()
        {
            // Counts the default field as one extra entry; a null page list counts as zero.
            return (pageData.getVOList() != null ? pageData.getVOList().size() : 0) + (hasDefaultField ? 1 : 0);
        }

    }

    @Override
    public void actionPerformed( final ActionEvent e )
    {
        int row;
        try
        {
            // The command is the row number set by the renderer; any other command is ignored.
            row = Integer.parseInt( e.getActionCommand() );
        }
        catch( NumberFormatException nfe )
        {
            return;
        }

        // Uses the selector registered for this row at its last render to find the model and the
        // selected index.
        SelectField field = fieldSelectors.get( row );
        // set the FieldVO to the group at position row.
        groups.getVOList().get( row ).setField( ((FieldListModel)field.getModel()).getFieldAt( field.getSelectedIndex() ) );
        // Re-renders only this row, which also replaces its selector in fieldSelectors.
        groupsTable.getDataModel().fireTableRowsUpdated( row, row );
    }

}

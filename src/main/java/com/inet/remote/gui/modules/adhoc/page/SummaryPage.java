/*
 * A page where the user builds a list of summaries (SumVO) held in the `sums` field, which is also
 * what getUserChoices returns. The left side of a split pane shows either the column selection
 * list or a hint panel; setPageData chooses between them from the page's fields and the
 * KEY_READY_REPORT property. A shortcut on the column list adds a field or group through
 * SumTableModel, which appends to `sums` and keeps a listener list and a row-component cache
 * index-aligned with it. Editing a row opens SumFieldDialog, and closing it writes the result back
 * into `sums` only if it differs from the old sum apart from the name.
 */
package com.inet.remote.gui.modules.adhoc.page;

import com.inet.adhoc.base.model.FieldVO;
import com.inet.adhoc.base.model.GroupVO;
import com.inet.adhoc.base.model.SumPageDataVO;
import com.inet.adhoc.base.model.SumVO;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.model.VOList;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.base.xml.XMLSerializableBoolean;
import com.inet.remote.gui.echo2.PreventSelectionSplitPane;
import com.inet.remote.gui.i18n.Msg;
import com.inet.remote.gui.style.AdHocStyles;
import com.inet.remote.gui.modules.adhoc.AdHocIcons;
import com.inet.remote.gui.modules.adhoc.AdHocModule;
import com.inet.remote.gui.modules.adhoc.components.DataTable;
import com.inet.remote.gui.modules.adhoc.components.FieldLabelFactory;
import com.inet.remote.gui.modules.adhoc.components.PanelFactory;
import com.inet.remote.gui.modules.adhoc.components.RowTableModel;
import com.inet.remote.gui.modules.adhoc.components.SelectionList;
import com.inet.remote.gui.modules.adhoc.components.SumFieldDialog;
import com.inet.remote.gui.modules.adhoc.components.SumOperationHelper;

import java.util.ArrayList;
import java.util.List;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.ImageReference;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.ResourceImageReference;
import nextapp.echo2.app.SplitPane;
import nextapp.echo2.app.Table;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.event.WindowPaneEvent;
import nextapp.echo2.app.event.WindowPaneListener;
import nextapp.echo2.app.layout.GridLayoutData;
import nextapp.echo2.app.table.TableCellRenderer;

/**
 * This page lets the user specify sum settings.
 */
public class SummaryPage extends AbstractPage
{

    private SelectionList columnsPanel;

    private DataTable sumTable;

    private Component hintPane;

    private SumTableModel tableModel = new SumTableModel();

    private VOList<SumVO> sums = new VOList<SumVO>( new ArrayList<SumVO>() );

    private SumPageDataVO pageData;

    private final Msg msg;

    private SumOperationHelper sumHelper;

    private SplitPane splitPane;

    private boolean restricted;

    private Label hintLabel;

    private final static ResourceImageReference sumIcon = AdHocIcons.getIcon( "Sum.png" );

    private final static ResourceImageReference linkIcon = AdHocIcons.getIcon( "t_visuallinking_16.gif" );

    private final AdHocModule adHocContext;

    /**
     * Create the sums page.
     * 
     * @param msg the language.
     * @param adHocContext the report context.
     */
    public SummaryPage( Msg msg, final AdHocModule adHocContext )
    {
        super( PageType.Summary );
        this.adHocContext = adHocContext;
        this.sumHelper = new SumOperationHelper( msg, adHocContext.getLocale() );
        this.msg = msg;
        // Runs after msg is assigned because createHintComponent reads the msg field; it also sets
        // hintLabel, whose text setPageData later rewrites.
        hintPane = createHintComponent();

        // The Panel for the column selection
        columnsPanel = new SelectionList( "Columns.data", "Columns.dragColumn", msg, false );

        // The hint pane goes into slot 0 and the sums panel into slot 1; setPageData only ever
        // swaps what sits in slot 0.
        splitPane = new PreventSelectionSplitPane();
        splitPane.setResizable( true );
        splitPane.setSeparatorPosition( new Extent( 200 ) );
        splitPane.setStyleName( AdHocStyles.splitDefault.getName() );

        splitPane.add( hintPane );

        sumTable = new DataTable( tableModel, msg );
        sumTable.setHeaderVisible( true );
        sumTable.setStyleName( AdHocStyles.tableRollover.getName() );
        // A null or empty header value gives an empty label with no tooltip; otherwise the value
        // is used as a message key and value + ".tooltip" as the tooltip key, so only column 0
        // ("SumDialog.fieldname") gets real header text.
        sumTable.setDefaultHeaderRenderer( new TableCellRenderer()
        {
            @Override
            public Component getTableCellRendererComponent( Table table, Object value, int column, int row )
            {
                String text = "";
                String toolTip = null;
                if( value != null && value.toString().length() > 0 )
                {
                    text = msg.getMsg( value.toString() );
                    toolTip = msg.getMsg( value.toString() + ".tooltip" );
                }

                Label label = new Label( text );
                if( toolTip != null )
                {
                    label.setToolTipText( toolTip );
                }
                label.setStyleName( "bold" );
                label.setLineWrap( false );
                return label;
            }
        } );
        // getColumnClass maps column 0 to SumVO, so that column's cells are drawn by
        // SumNameRenderer.
        sumTable.setDefaultRenderer( SumVO.class, new SumNameRenderer() );
        // getColumnCount is 4, so this targets column 3, which always holds ""; giving it 99% lets
        // it absorb spare width and keeps the real columns narrow.
        sumTable.getColumnModel().getColumn( sumTable.getDataModel().getColumnCount() - 1 ).setWidth(
                                                                                                       new Extent( 99,
                                                                                                                   Extent.PERCENT ) );
        sumTable.setRenderId( "tableSums" );

        // The header ends up hidden; the panel built next carries the "Sums.Sums" title instead.
        sumTable.setHeaderVisible( false );
        final PanelFactory sumPanel = PanelFactory.create( sumTable,
                                                                                      msg.getMsg( "Sums.Sums" ), null,
                                                                                      sumTable.getToolbar() );
        splitPane.add( sumPanel );

        add( splitPane );

        // Triggering the shortcut on a column targets sumPanel: a FieldVO or a GroupVO is appended
        // as a new sum row, and any other VO type is ignored.
        columnsPanel.addShortcutAction( new SelectionList.ShortcutAction()
        {
            @Override
            public ImageReference getIcon()
            {
                return linkIcon;
            }

            @Override
            public Component getTargetComponent()
            {
                return sumPanel;
            }

            @Override
            public String getShortcutKey()
            {
                return "shortcut.addSum";
            }

            @Override
            public void performAction( VO vo )
            {
                if( vo instanceof FieldVO )
                {
                    tableModel.addField( (FieldVO)vo );
                }
                if( vo instanceof GroupVO )
                {
                    tableModel.addGroup( (GroupVO)vo );
                }
            }
        } );
    }

    private Component createHintComponent()
    {
        // One column at 99% height, with the label's layout data centering it both ways, so the
        // hint sits in the middle of the panel.
        final Grid grid = new Grid( 1 );
        grid.setHeight( new Extent( 99, Extent.PERCENT ) );
        hintLabel = new Label( msg.getMsg( "SumDialog.Columns.Hint" ) );
        hintLabel.setStyleName( AdHocStyles.labelHint.getName() );
        GridLayoutData layoutData = new GridLayoutData();
        layoutData.setAlignment( new Alignment( Alignment.CENTER, Alignment.CENTER ) );
        hintLabel.setLayoutData( layoutData );
        grid.add( hintLabel );
        return PanelFactory.create( grid, msg.getMsg( "Columns.data" ), null );
    }

    @Override
    public void setPageData( VO pageData )
    {
        // A null page data is accepted and simply yields an empty field list.
        this.pageData = (SumPageDataVO)pageData;
        List<FieldVO> fields = new ArrayList<FieldVO>();
        if( this.pageData != null && this.pageData.getFields() != null )
        {
            fields.addAll( this.pageData.getFields() );
        }

        // The second argument is false in data-view mode.
        columnsPanel.setFields( fields, !adHocContext.isDataViewMode() );

        // Only a boolean property that is true marks the page as restricted; restricted hides the
        // column list here and blanks column 2 in the table model.
        Object o = getProperty( "KEY_READY_REPORT" );
        restricted = o instanceof XMLSerializableBoolean && ((XMLSerializableBoolean)o).getValue();

        // With, say, three fields and no restriction the column list occupies slot 0; with no
        // fields, or when restricted, the hint pane does, showing the text that matches the
        // reason.
        if( fields.size() > 0 && !restricted )
        {
            // The identity check skips the swap when the right component is already in place, so
            // repeated calls leave the pane untouched.
            if( splitPane.getComponent( 0 ) != columnsPanel )
            {
                splitPane.remove( 0 );
                splitPane.add( columnsPanel, 0 );
            }
        }
        else
        {
            hintLabel.setText( restricted ? msg.getMsg( "SumDialog.Columns.Restricted" ) : msg
                    .getMsg( "SumDialog.Columns.Hint" ) );
            if( splitPane.getComponent( 0 ) != hintPane )
            {
                splitPane.remove( 0 );
                splitPane.add( hintPane, 0 );
            }
        }
    }

    @Override
    public VO getUserChoices()
    {
        // Returns the same list object the table model edits, so adds, removals and moves are
        // already reflected in it.
        return sums;
    }

    @Override
    public void setUserChoices( VO userData )
    {
        // A null list or a null inner list is replaced by an empty one so getRowCount and the
        // model methods never meet null.
        sums = (VOList<SumVO>)userData;
        if( sums == null )
        {
            sums = new VOList<SumVO>( new ArrayList<SumVO>() );
        }
        if( sums.getVOList() == null )
        {
            sums.setVOList( new ArrayList<SumVO>() );
        }

        // Rebuilds the listener list and component cache to one entry per new sum, since rows are
        // located by position in these lists; stale entries would point rows at the wrong sum.
        tableModel.resetRowListeners();
        tableModel.fireTableDataChanged();
    }

    private void openSumEditor( int index )
    {
        final List<SumVO> voList = sums.getVOList();
        // Returns without opening anything for a missing list or a negative index.
        if( voList == null || index < 0 || index > voList.size() )
        {
            return;
        }
        final SumVO sum = voList.get( index );
        final SumFieldDialog sumDialog = new SumFieldDialog( sum, msg,
                                                             getModule().getLocale(), pageData.getFields(), voList,
                                                             getModule().isDataViewMode(), false);
        sumDialog.setAutoNameEnabled( false );
        // The dialog becomes a window pane on the active application's default window.
        ApplicationInstance.getActive().getDefaultWindow().getContent().add( sumDialog );
        sumDialog.addWindowPaneListener( new WindowPaneListener()
        {
            @Override
            public void windowPaneClosing( WindowPaneEvent event )
            {
                // The result's name is set to the old name before comparing, so a result that
                // differs only in its name counts as unchanged and is not stored; if anything else
                // differs, its own name is restored and it replaces the row.
                SumVO vo = sumDialog.getResult();
                String name = vo.getName();
                vo.setName( sum.getName() );
                if( !vo.equals( sum ) )
                {
                    vo.setName( name );
                    sums.getVOList().set( index, vo );
                    ((SumTableModel)sumTable.getDataModel()).resetRowComponents( index );
                    sumTable.getDataModel().fireTableDataChanged();
                }
                else if( sum.getOperation().isSecondFieldRequired() && sum.getSecondField() == null )
                {
                    List<FieldVO> fields = sumHelper.getSecondFieldCandidates( pageData.getFields() );
                    if( fields != null && fields.size() > 0 )
                    {
                        sum.setSecondField( fields.get( 0 ) );
                    }
                    sumTable.getDataModel().fireTableDataChanged();
                }
            }

        } );
    }

    /**
     * Table model over `sums`: the listeners and rowComponents lists must stay index-aligned with
     * the sum list, so every add, remove and reset updates all three at the same position.
     */
    private class SumTableModel extends RowTableModel
    {
        private List<ActionListener> listeners = new ArrayList<ActionListener>();

        private List<Component[]> rowComponents = new ArrayList<Component[]>();

        /**
         * The new listener goes at the end, and its position in `listeners` is the row it acts
         * for.
         */
        private ActionListener createRowListener()
        {
            RowActionListener rowActionListener = new RowActionListener();
            listeners.add( rowActionListener );
            return rowActionListener;
        }

        public void resetRowListeners()
        {
            listeners.clear();
            rowComponents.clear();
            // One listener and one empty component array of getColumnCount() slots per existing
            // sum.
            for( int i = 0; i < sums.getVOList().size(); i++ )
            {
                createRowListener();
                rowComponents.add( new Component[getColumnCount()] );
            }
        }

        /**
         * @inheritDoc
         */
        @Override
        public Class<?> getColumnClass( int columnIndex )
        {
            switch( columnIndex )
            {
                case 0:
                    return SumVO.class;
                case 1:
                    return Button.class;
                case 2:
                    return Button.class;
            }
            return Object.class;
        }

        @Override
        public int getColumnCount()
        {
            return 4;
        }

        /**
         * @inheritDoc
         */
        @Override
        public String getColumnName( int columnIndex )
        {
            switch( columnIndex )
            {
                case 0:
                    return "SumDialog.fieldname";
            }
            return "";
        }

        @Override
        public int getRowCount()
        {
            return sums.getVOList().size();
        }

        @Override
        public Object getValueAt( int column, int row )
        {
            // Columns 0 to 2 yield the row's SumVO, except column 2 yields null when restricted;
            // the last column and out-of-range rows yield "".
            if( column < getColumnCount() - 1 )
            {
                if( restricted && column == 2 )
                {
                    return null;
                }
                List<SumVO> sumList = sums.getVOList();
                if( row >= 0 && row < sumList.size() )
                {
                    return sumList.get( row );
                }
            }
            return "";
        }

        /**
         * @inheritDoc
         */
        @Override
        public void removeRow( int row )
        {
            // Out-of-range rows are ignored; otherwise the same index is removed from the sums,
            // the listeners and the cache before the deletion event fires.
            if( row < 0 || row >= getRowCount() )
            {
                return;
            }
            sums.getVOList().remove( row );
            listeners.remove( row );
            rowComponents.remove( row );
            fireTableRowsDeleted( row, row );
        }

        public void addField( FieldVO field )
        {
            // The new sum is appended, so the inserted index is getRowCount() - 1; with two rows
            // already present the event reports row 2.
            SumVO sum = sumHelper.createSum( field, sums.getVOList(), getModule().isDataViewMode() );
            sums.getVOList().add( sum );
            rowComponents.add( new Component[getColumnCount()] );
            createRowListener();
            fireTableRowsInserted( getRowCount() - 1, getRowCount() - 1 );
        }

        public void addGroup( GroupVO group )
        {
            SumVO sum = new SumVO( group.getField(), adHocContext.getLocale(), getModule().isDataViewMode() );
            sum.setGroup( group );
            sums.getVOList().add( sum );
            rowComponents.add( new Component[getColumnCount()] );
            createRowListener();
            fireTableRowsInserted( getRowCount() - 1, getRowCount() - 1 );
        }

        /**
         * @inheritDoc
         */
        @Override
        public int moveRow( int old, boolean up )
        {
            // The cached components are moved with the same arguments before the sums, and the
            // returned new position comes from moving the sums list.
            moveListRow( old, up, rowComponents );
            return moveListRow( old, up, sums.getVOList() );
        }

        @Override
        public int getButtonColumn()
        {
            return 2;
        }

        @Override
        public int getNameColumn()
        {
            return 1;
        }

        @Override
        public void edit( int row )
        {
            openSumEditor( row );
        }

        @Override
        public ImageReference getIcon()
        {
            return sumIcon;
        }

        @Override
        public String getTitle()
        {
            return msg.getMsg( "SumDialog.title" );
        }

        private class RowActionListener implements ActionListener
        {
            /**
             * @inheritDoc
             */
            @Override
            public void actionPerformed( ActionEvent e )
            {
                // The row is this listener's current position in `listeners`, so after an earlier
                // row is removed its index shifts down with the sums; "change" only refreshes the
                // row, and any other command deletes it.
                int row = listeners.indexOf( this );
                if( e.getActionCommand() == "change" )
                {
                    fireTableRowsUpdated( row, row );
                }
                else
                {
                    removeRow( row );
                }
            }
        }

        /**
         * Discards the cached components of the given row.
         * 
         * @param row the row index.
         */
        public void resetRowComponents( int row )
        {
            // Replaces the row's cache with a fresh empty array rather than clearing entries in
            // place.
            rowComponents.set( row, new Component[getColumnCount()] );
        }
    }

    /**
     * Builds the name cell from the row's VO through FieldLabelFactory; the render id carries the
     * row number, e.g. "sumName0" for the first row, so each row's label gets its own id.
     */
    private class SumNameRenderer implements TableCellRenderer
    {
        private FieldLabelFactory nameRenderer = new FieldLabelFactory( false );

        /**
         * @inheritDoc
         */
        @Override
        public Component getTableCellRendererComponent( Table table, Object value, int column, int row )
        {
            Label label = nameRenderer.createLabel( (VO)value );
            label.setLineWrap( false );
            label.setStyleName( "plain" );
            label.setRenderId( "sumName" + row );
            return label;
        }
    }
}

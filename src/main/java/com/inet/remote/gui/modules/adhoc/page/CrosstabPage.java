/*
 * Lets the user build a crosstab by sending fields from a selection list into three tables (column
 * groups, row groups and data sums), plus a grid of six check boxes for the empty-suppression,
 * grand-total and totals-on-top options. The three tables are backed by CrosstabModel subclasses
 * that read and edit the lists of one shared CrosstabVO held in the crosstab field, so
 * setUserChoices must supply that object before the tables are drawn or edited. Fields arrive
 * through shortcut actions registered on the selection list, which call appendRow on the target
 * table's model. Appending, removing and full refreshes then call refreshDataTable, which marks
 * the data table invalid while it holds no sum. Renderers build each row's label, time-period and
 * sort menus or sum-dialog button, and getUserChoices returns a copy of the crosstab with the
 * check box states written back as properties.
 */
package com.inet.remote.gui.modules.adhoc.page;

import com.inet.adhoc.base.model.CrosstabProperties;
import com.inet.adhoc.base.model.CrosstabVO;
import com.inet.adhoc.base.model.FieldVO;
import com.inet.adhoc.base.model.GroupVO;
import com.inet.adhoc.base.model.SumVO;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.model.VOList;
import com.inet.adhoc.base.page.PageType;
import com.inet.remote.gui.echo2.MouseOverPreviewLabel;
import com.inet.remote.gui.echo2.PreventSelectionSplitPane;
import com.inet.remote.gui.i18n.Msg;
import com.inet.remote.gui.modules.adhoc.AdHocModule;
import com.inet.remote.gui.modules.adhoc.AdHocIcons;
import com.inet.remote.gui.modules.adhoc.components.DataTable;
import com.inet.remote.gui.modules.adhoc.components.DataTableModel;
import com.inet.remote.gui.modules.adhoc.components.FieldLabelFactory;
import com.inet.remote.gui.modules.adhoc.components.RowTableModel;
import com.inet.remote.gui.modules.adhoc.components.SelectionList;
import com.inet.remote.gui.modules.adhoc.components.SumFieldDialog;
import com.inet.remote.gui.modules.adhoc.components.SumOperationHelper;
import com.inet.remote.gui.style.AdHocStyles;
import com.inet.remote.gui.style.DefaultStyle;
import com.inet.remote.gui.template.LayoutHelper;

import echopointng.MenuItem;

import java.util.ArrayList;
import java.util.List;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Border;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.CheckBox;
import nextapp.echo2.app.Color;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.ImageReference;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.ResourceImageReference;
import nextapp.echo2.app.SplitPane;
import nextapp.echo2.app.Style;
import nextapp.echo2.app.Table;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.event.WindowPaneEvent;
import nextapp.echo2.app.event.WindowPaneListener;
import nextapp.echo2.app.layout.GridLayoutData;
import nextapp.echo2.app.table.TableCellRenderer;
import nextapp.echo2.app.table.TableModel;

/**
 * Page to place fields from the field list onto the columns, rows or data field. Summary types and grouping are defined
 * using submenus and buttons of the respective tables, other cross table properties such as totals are defined using
 * the options part of the page.
 */
public class CrosstabPage extends AbstractPage implements ActionListener {

    /** the ResourceBundle of the page */
    private final Msg msg;

    /** list of the available fields */
    private SelectionList fieldPanel;

    /** the table to place the cells of the columns onto */
    private CrosstabTable columnsTable;

    /** header row of the columns table */
    Grid columnsHeader;

    /** the object describing the current crosstab */
    CrosstabVO crosstab;

    /** list of all fields available for the crosstab */
    private List<VO> fields;

    /** the table to place the cells of the rows onto */
    private CrosstabTable rowsTable;

    /** header row of the rows table */
    Grid rowsHeader;

    /** creates the sums for fields added to the data table */
    SumOperationHelper sumHelper;

    /** the table to place the cells of the data field onto */
    CrosstabTable dataTable;

    /** displays combinations of fields in the preview image */
    private MouseOverPreviewLabel previewLabel = new MouseOverPreviewLabel();

    /**
     * Layout data that centres the preview label horizontally and aligns it to the top of its
     * container grid; it is created and assigned in buildLayout.
     */
    private GridLayoutData previewLayout;

    /** selects whether columns fields without data should dropped */
    private CheckBox suppressColumnsEmpty = new CheckBox();

    /** selects whether rows fields without data should dropped */
    private CheckBox suppressRowsEmpty = new CheckBox();

    /** selects whether grand totals of the columns direction should be suppressed */
    private CheckBox suppressColumnsTotal = new CheckBox();

    /** selects whether grand totals of the rows direction should be suppressed */
    private CheckBox suppressRowsTotal = new CheckBox();

    /** selects whether all totals on the column should be placed above each column group */
    private CheckBox columnsTotalsOnTop = new CheckBox();

    /** selects whether all totals on the rows should be placed above each row group */
    private CheckBox rowsTotalsOnTop = new CheckBox();

    // icons
    private static final ResourceImageReference categoryIcon = AdHocIcons.getIcon("t_cpCategory_16.png");

    /**
     * Icon of the shortcut action that appends a field to the rows table.
     */
    private static final ResourceImageReference dataIcon = AdHocIcons.getIcon("t_cpData_16.png");

    /**
     * Icon of the shortcut action that appends a field to the data table, which is also the
     * selection list's default action.
     */
    private static final ResourceImageReference seriesIcon = AdHocIcons.getIcon("t_cpSeries_16.png");

    /** icon of the button opening the sum dialog */
    public static final ResourceImageReference sumIcon = AdHocIcons.getIcon("Sum.png");

    /**
     * Initial image of the preview label, set in buildLayout.
     */
    private static final ResourceImageReference noneIcon = AdHocIcons.getIcon("crosstab_none.png");

    // colors for table and cells
    private static final Color dataColor = new Color( 231, 244, 231 );

    /**
     * Spacer-cell color given to the GroupRenderer of the rows table.
     */
    private static final Color rowsColor = new Color( 198, 200, 250 );

    /**
     * Spacer-cell color given to the GroupRenderer of the columns table.
     */
    private static final Color columnsColor = new Color( 246, 222, 184 );

    /**
     * Owning module. Its locale is read when the sum helper is built, and its data-view mode is
     * read when fields are loaded and when group labels are rendered.
     */
    private final AdHocModule context;

    /**
     * @param msg
     *            the ResourceBundle of the page
     * @param context
     *            the context of this page
     */
    public CrosstabPage( Msg msg, AdHocModule context ) {
        // msg and context are assigned before buildLayout because the layout code reads msg and
        // installs renderers that later read both; the sum helper takes its locale from the
        // module.
        super( PageType.Crosstab );
        this.msg = msg;
        this.context = context;
        this.sumHelper = new SumOperationHelper( msg, context.getLocale() );
        buildLayout();
    }

    /**
     * Nests two split panes. The field list fills the left 250 px pane, and the right split,
     * oriented right to left, puts the preview label in a 200 px right pane and the drop panel in
     * the rest. The drop panel is a one-column grid whose children alternate header row and table
     * wrapper for columns, rows and data (indices 0 to 5), followed by the options grid at index
     * 6, so the 20 px heights set on rows 0, 2 and 4 apply to the three header rows.
     */
    private void buildLayout() {
        SplitPane spMain = new PreventSelectionSplitPane();
        spMain.setOrientation( SplitPane.ORIENTATION_HORIZONTAL_LEFT_RIGHT );
        fieldPanel = new SelectionList( "Columns.data", "Columns.dragColumn", msg, false );

        // main split panel
        spMain.setSeparatorPosition( new Extent( 250 ) );
        spMain.setResizable( true );
        spMain.setStyleName( AdHocStyles.splitDefault.getName() );
        spMain.add( fieldPanel );
        SplitPane spRight = new PreventSelectionSplitPane();
        spRight.setOrientation( SplitPane.ORIENTATION_HORIZONTAL_RIGHT_LEFT );
        spRight.setSeparatorPosition( new Extent( 200 ) );
        spRight.setResizable( true );
        spRight.setStyleName( AdHocStyles.splitDefault.getName() );
        spMain.add( spRight );

        Grid dropPanel = new Grid( 1 );
        dropPanel.setWidth( new Extent( 99, Extent.PERCENT ) );
        dropPanel.setRowHeight( 0, new Extent( 20, Extent.PX ) );
        dropPanel.setRowHeight( 2, new Extent( 20, Extent.PX ) );
        dropPanel.setRowHeight( 4, new Extent( 20, Extent.PX ) );

        // Tabelle für die Spalten anlegen
        this.columnsTable = new CrosstabTable( createColumnsModel() );
        // Every column of the columns table is drawn by one GroupRenderer; its color fills the
        // spacer cell in column 0 while the table is enabled.
        this.columnsTable.setDefaultRenderer( Object.class, new GroupRenderer( columnsColor ) );
        columnsTable.setRenderId( "crosstabColumns" );
        // Label u. Icons hinzufügen
        columnsHeader = LayoutHelper.createHeaderRow( msg.getMsg( "Crosstab.Columns" ), columnsTable.getHeaderComponent() );
        dropPanel.add( columnsHeader );

        // Tabelle mit Groesse und Aussehen konfigurieren
        configureTable( columnsTable );
        // In ein Grid packen, damit der Border verwendet werden kann
        Grid columnsGrid = new Grid( 1 );
        columnsGrid.setStyleName( AdHocStyles.gridTableWrapper.getName() );
        columnsGrid.setWidth( new Extent( 99, Extent.PERCENT ) );
        columnsGrid.setHeight( new Extent( 80 ) );
        columnsGrid.add( columnsTable );
        // den Drop Handler für die Spaltentabelle hinzufügen
        this.fieldPanel.addShortcutAction( createDropHandler( columnsGrid, categoryIcon, "shortcut.addCrossTabColumn", columnsTable ) );

        dropPanel.add( columnsGrid );

        // rows table
        this.rowsTable = new CrosstabTable( createRowsModel() );
        rowsTable.setDefaultRenderer( Object.class, new GroupRenderer( rowsColor ) );
        rowsTable.setRenderId( "crosstabRows" );
        this.rowsHeader = LayoutHelper.createHeaderRow( msg.getMsg( "Crosstab.Rows" ), rowsTable.getHeaderComponent() );
        dropPanel.add( rowsHeader );

        // Tabelle mit Groesse und Aussehen konfigurieren
        configureTable( rowsTable );
        // In ein Grid packen, damit der Border verwendet werden kann
        Grid rowsGrid = new Grid( 1 );
        rowsGrid.setStyleName( AdHocStyles.gridTableWrapper.getName() );
        rowsGrid.setWidth( new Extent( 99, Extent.PERCENT ) );
        rowsGrid.setHeight( new Extent( 80 ) );
        rowsGrid.add( rowsTable );
        // den Drop Handler für die Zeilentabelle hinzufügen
        this.fieldPanel.addShortcutAction( createDropHandler( rowsGrid, dataIcon, "shortcut.addCrossTabRow", rowsTable ) );

        dropPanel.add( rowsGrid );

        // datafields table
        this.dataTable = new CrosstabTable( createDataModel() );
        this.dataTable.setDefaultRenderer( Object.class, new DataFieldRenderer( dataColor ) );
        dataTable.setRenderId( "crosstabDatafields" );
        // Selection starts disabled because the empty data table shows only a placeholder row; the
        // data model's appendRow enables it once a sum exists, and removeRow disables it again
        // when the last one goes.
        dataTable.setSelectionEnabled( false );
        dropPanel.add( LayoutHelper.createHeaderRow( msg.getMsg( "Crosstab.Data" ), dataTable.getHeaderComponent() ) );

        // Tabelle mit Groesse und Aussehen konfigurieren
        configureTable( dataTable );
        // In ein Grid packen, damit der Border verwendet werden kann
        Grid dataGrid = new Grid( 1 );
        dataGrid.setStyleName( AdHocStyles.gridTableWrapper.getName() );
        dataGrid.setWidth( new Extent( 99, Extent.PERCENT ) );
        dataGrid.setHeight( new Extent( 80 ) );
        dataGrid.add( dataTable );
        // den Drop Handler für die Datentabelle hinzufügen
        SelectionList.ShortcutAction dataTableHandler = createDropHandler( dataGrid, seriesIcon, "shortcut.addCrossTabData", dataTable );
        this.fieldPanel.addShortcutAction( dataTableHandler );
        // The data handler is both registered and set as default, so the field list's default
        // shortcut adds a sum to the data table.
        this.fieldPanel.setDefaultShortcutAction( dataTableHandler );

        dropPanel.add( dataGrid );

        Grid optionsPanel = createOptionsGrid();
        dropPanel.add( optionsPanel );

        // Each wrapper grid, not the table inside it, is registered with the preview label
        // together with an image and a color; the same grids are the target components of the
        // three shortcut actions.
        previewLabel.registerImageForComponent( columnsGrid, AdHocIcons.getIcon( "crosstab_columns.png" ), Color.ORANGE );
        previewLabel.registerImageForComponent( rowsGrid, AdHocIcons.getIcon( "crosstab_rows.png" ), Color.BLUE );
        previewLabel.registerImageForComponent( dataGrid, AdHocIcons.getIcon( "crosstab_data.png" ), Color.GREEN );

        Grid rightContainerGrid = new Grid( 1 );
        rightContainerGrid.setInsets( new Insets( 0, 20, 0, 0 ) );
        rightContainerGrid.setWidth( new Extent( 99, Extent.PERCENT ) );
        previewLayout = new GridLayoutData();
        previewLayout.setAlignment( new Alignment( Alignment.CENTER, Alignment.TOP ) );
        previewLabel.setLayoutData( previewLayout );
        previewLabel.setIcon( noneIcon );
        rightContainerGrid.add( previewLabel );
        spRight.add( rightContainerGrid );
        spRight.add( dropPanel );
        // Aufbau fertig
        add( spMain );
    }

    /**
     * Builds the options panel of the page containing the checkboxes.
     */
    private Grid createOptionsGrid() {
        // Three-column grid filled row by row: an empty corner cell and the Columns and Rows
        // headings, then one row per option with its label, the columns box and the rows box. That
        // order matches the (columns, rows) pairs that setUserChoices and getUserChoices read and
        // write.
        Grid checkGrid = new Grid( 3 );
        checkGrid.setInsets( new Insets( 5, 2 ) );
        checkGrid.add( new Label() );
        Label lblColumns = new Label( msg.getMsg( "Crosstab.Columns" ) );
        lblColumns.setStyleName( AdHocStyles.labelOnPageBGBold.getName() );
        checkGrid.add( lblColumns );
        Label lblRows = new Label( msg.getMsg( "Crosstab.Rows" ) );
        lblRows.setStyleName( AdHocStyles.labelOnPageBGBold.getName() );
        checkGrid.add( lblRows );
        // One GridLayoutData instance is shared by all six check boxes to centre them in their
        // cells.
        GridLayoutData align = new GridLayoutData();
        align.setAlignment( Alignment.ALIGN_CENTER );
        suppressColumnsEmpty.setLayoutData( align );
        suppressRowsEmpty.setLayoutData( align );
        suppressColumnsTotal.setLayoutData( align );
        suppressRowsTotal.setLayoutData( align );
        columnsTotalsOnTop.setLayoutData( align );
        rowsTotalsOnTop.setLayoutData( align );
        Label lblEmpty = new Label( msg.getMsg( "Crosstab.suppressIfEmpty" ) );
        lblEmpty.setStyleName( AdHocStyles.labelOnPageBG.getName() );
        checkGrid.add( lblEmpty );
        checkGrid.add( suppressColumnsEmpty );
        checkGrid.add( suppressRowsEmpty );
        Label lblTotals = new Label( msg.getMsg( "Crosstab.suppressGrandTotal" ) );
        lblTotals.setStyleName( AdHocStyles.labelOnPageBG.getName() );
        checkGrid.add( lblTotals );
        checkGrid.add( suppressColumnsTotal );
        checkGrid.add( suppressRowsTotal );
        Label lblTopTotals = new Label( msg.getMsg( "Crosstab.totalsOnTop" ) );
        lblTopTotals.setStyleName( AdHocStyles.labelOnPageBG.getName() );
        checkGrid.add( lblTopTotals );
        checkGrid.add( columnsTotalsOnTop );
        checkGrid.add( rowsTotalsOnTop );
        return checkGrid;
    }

    /**
     * Fixes columns 0, 2 and 3 at 20 px so the field label in column 1 takes the remaining width.
     * In the five-column group tables, column 3 holds the sort menu and column 4 is left unsized;
     * in the four-column data table, column 3 is the button column.
     */
    private void configureTable( DataTable table ) {
        table.setWidth( new Extent( 99, Extent.PERCENT ) );
        table.getColumnModel().getColumn( 0 ).setWidth( new Extent( 20 ) );
        table.getColumnModel().getColumn( 2 ).setWidth( new Extent( 20 ) );
        table.getColumnModel().getColumn( 3 ).setWidth( new Extent( 20 ) );
        table.setStyleName( AdHocStyles.tableChartCrossTab.getName() );
        GridLayoutData layoutData = new GridLayoutData();
        layoutData.setAlignment( new Alignment( Alignment.LEFT, Alignment.TOP ) );
        table.setLayoutData( layoutData );
    }

    /**
     * Sets the user choices of this page by taking the crosstab from the given object and repainting the tables.
     */
    @Override
    public void setUserChoices( VO userChoices ) {
        // Any value that is not a CrosstabVO, null included, is replaced by an empty CrosstabVO,
        // so the table models have an object to read after this call.
        if( userChoices instanceof CrosstabVO ) {
            crosstab = (CrosstabVO)userChoices;
        } else {
            crosstab = new CrosstabVO();
        }
        // The check boxes show the crosstab's three option pairs, each as (columns, rows).
        String[] keys = { CrosstabProperties.SUPPRESS_IF_EMPTY, CrosstabProperties.SUPPRESS_TOTALS, CrosstabProperties.TOTALS_IN_HEADER };
        CheckBox[] boxes = { suppressColumnsEmpty, suppressRowsEmpty, suppressColumnsTotal, suppressRowsTotal, columnsTotalsOnTop, rowsTotalsOnTop };
        // Key i maps to boxes 2i (columns) and 2i+1 (rows). For example, i = 1 is SUPPRESS_TOTALS,
        // which sets suppressColumnsTotal and suppressRowsTotal. A key with no stored properties
        // clears both of its boxes.
        for( int i = 0; i < keys.length; i++ ) {
            CrosstabProperties properties = crosstab.getCrosstabProperties( keys[i] );
            boxes[2 * i].setSelected( properties != null && properties.isColumns() );
            boxes[2 * i + 1].setSelected( properties != null && properties.isRows() );
        }
        // All three models are refreshed because the crosstab object may have been replaced; each
        // refresh also passes through refreshDataTable, which acts only for the data model.
        this.columnsTable.getCrosstabModel().fireTableDataChanged();
        this.rowsTable.getCrosstabModel().fireTableDataChanged();
        this.dataTable.getCrosstabModel().fireTableDataChanged();
        this.updateTableBackground( dataTable );
        super.setUserChoices( userChoices );
    }

    /**
     * Overrides only to delegate to the superclass; with the public modifier the call is available
     * to any holder of the page.
     */
    @Override
    public void firePropertyChange( String propertyName, Object oldValue, Object newValue ) {
        super.firePropertyChange( propertyName, oldValue, newValue );
    }

    /**
     * Sets the list of fields this page uses for defining the columns, rows and data fields.
     */
    @Override
    public void setPageData( VO pageData ) {
        // Input that is not a VOList is ignored and leaves the previous field list in place. The
        // stored list also feeds the field list of the sum dialog opened from the data table.
        if( pageData instanceof VOList ) {
            fields = ( (VOList)pageData ).getVOList();
            // initiate SelectionList with all Fields
            this.fieldPanel.setFields( this.fields, !context.isDataViewMode() );
        }
    }

    @Override
    public VO getUserChoices() {
        // The three option properties of the copy are overwritten from the current check box
        // states, in the same (columns, rows) pairs that setUserChoices reads. The column, row and
        // sum lists come from the copy of crosstab, which setUserChoices must have set beforehand.
        CrosstabVO crosstabChoices = crosstab.copy();
        crosstabChoices.setCrosstabProperties( CrosstabProperties.SUPPRESS_IF_EMPTY,
                                               new CrosstabProperties( suppressColumnsEmpty.isSelected(), suppressRowsEmpty.isSelected() ) );
        crosstabChoices.setCrosstabProperties( CrosstabProperties.SUPPRESS_TOTALS,
                                               new CrosstabProperties( suppressColumnsTotal.isSelected(), suppressRowsTotal.isSelected() ) );
        crosstabChoices.setCrosstabProperties( CrosstabProperties.TOTALS_IN_HEADER,
                                               new CrosstabProperties( columnsTotalsOnTop.isSelected(), rowsTotalsOnTop.isSelected() ) );
        return crosstabChoices;
    }

    @Override
    public void actionPerformed( ActionEvent e ) {
        // Every action the page receives is re-dispatched to the module as an ACTION_NEXT command,
        // keeping the original source.
        getModule().actionPerformed( new ActionEvent( e.getSource(), "ACTION_NEXT" ) );
    }

    private void updateTableBackground( CrosstabTable table ) {
        Color defaultColor = Color.WHITE;
        // The wrapper-grid style is chosen by the table's enabled state, and its background is
        // used; white remains when the style is missing or its background is not a Color.
        Style activeStyle = ApplicationInstance.getActive().getStyle( Grid.class, table.isEnabled() ? AdHocStyles.gridTableWrapper.getName() : AdHocStyles.gridTableWrapperDisabled.getName() );
        if( activeStyle != null ) {
            Object colorValue = activeStyle.getProperty( Grid.PROPERTY_BACKGROUND );
            if( colorValue instanceof Color ) {
                defaultColor = (Color)colorValue;
            }
        }
        Color background = defaultColor;
        if( table.isEnabled() ) {
            // at least 1 row/column required
            CrosstabModel crossTabModel = table.getCrosstabModel();
            // getValueAt takes the column first, so (1, 0) asks for row 0. For the data model,
            // which reports at least one row, this is null exactly when there is no sum, so an
            // empty enabled data table turns INVALID_COLOR. A disabled table keeps the style
            // color.
            if( crossTabModel.getRowCount() <= 0 || crossTabModel.getValueAt( 1, 0 ) == null ) {
                background = DefaultStyle.INVALID_COLOR;
            }
        }
        table.setBackground( background );
    }

    /**
     * Updates the background of the data table if the given model is the model of the data table.
     */
    private void refreshDataTable( CrosstabModel crossTabModel ) {
        // update data table
        if( dataTable.getCrosstabModel() == crossTabModel ) {
            // The models are compared by identity, so the rows and columns models, which also call
            // this method, leave the data table untouched.
            updateTableBackground( dataTable );
        }
    }

    /**
     * Five columns: spacer, field label, time-period menu, sort menu and button column 4. Each row
     * maps to one GroupVO of crosstab.getColumns(), fetched on every call so the model follows
     * whichever crosstab object is current.
     */
    private CrosstabModel createColumnsModel() {
        return new CrosstabModel() {

            /**
             * @see nextapp.echo2.app.table.TableModel#getColumnCount()
             */
            @Override
            public int getColumnCount() {
                return 5;
            }

            /**
             * @see com.inet.remote.gui.modules.adhoc.components.RowTableModel#getButtonColumn()
             */
            @Override
            public int getButtonColumn() {
                // Column 4 is reported as the button column; GroupRenderer itself returns null for
                // it.
                return 4;
            }

            /**
             * @see nextapp.echo2.app.table.TableModel#getRowCount()
             */
            @Override
            public int getRowCount() {
                // The list size is read on each call, so after setUserChoices replaces crosstab
                // and refreshes, the table shows the new column count.
                return crosstab.getColumns().size();
            }

            /**
             * @see nextapp.echo2.app.table.TableModel#getValueAt(int, int)
             */
            @Override
            public Object getValueAt( int column, int row ) {
                // The column index is ignored: every cell of a row returns the same GroupVO, and
                // the renderer picks what to draw from the column. Indexes outside the list yield
                // null, which GroupRenderer draws as an empty label.
                List columns = crosstab.getColumns();
                if( columns != null && row >= 0 && row < columns.size() ) {
                    return columns.get( row );
                } else {
                    return null;
                }
            }

            /**
             * @see com.inet.remote.gui.modules.adhoc.components.DataTableModel#removeRow(int)
             */
            @Override
            public void removeRow( int row ) {
                // The entry leaves the crosstab list before the header update and the superclass
                // removal and refresh run. Dropping from 9 to 8 entries resets the header to its
                // plain title.
                List columns = crosstab.getColumns();
                columns.remove( row );
                showLimitMessage( columnsHeader, "Crosstab.Columns", columns.size(), 9 );
                super.removeRow( row );
            }

            /**
             * @see CrosstabModel#appendRow(VO)
             */
            @Override
            public void appendRow( VO cell ) {
                // Only FieldVO cells are accepted; other values are ignored without notice. Each
                // accepted field becomes a new GroupVO wrapping it. At 9 entries further fields
                // are refused, so a tenth drop returns before the list or the table changes.
                // Reaching exactly 9 appends the maximum-reached note to the header.
                if( cell instanceof FieldVO ) {
                    // append only if cell is a FieldVO
                    List columns = crosstab.getColumns();
                    if( columns.size() >= 9 ) {
                        // we don't allow more than 9 columns
                        return;
                    }
                    columns.add( new GroupVO( (FieldVO)cell ) );
                    // show max limit message if max reached
                    showLimitMessage( columnsHeader, "Crosstab.Columns", columns.size(), 9 );
                    super.appendRow( cell );

                }
            }

            /**
             * @see com.inet.remote.gui.modules.adhoc.components.DataTableModel#moveRow(int, boolean)
             */
            @Override
            public int moveRow( int row, boolean up ) {
                return moveListRow( row, up, crosstab.getColumns() );
            }
        };
    }

    /**
     * Same structure as the columns model, but over crosstab.getRows(), with the same 9-entry
     * limit and the header note kept on rowsHeader.
     */
    private CrosstabModel createRowsModel() {
        return new CrosstabModel() {

            /**
             * @see nextapp.echo2.app.table.TableModel#getColumnCount()
             */
            @Override
            public int getColumnCount() {
                return 5;
            }

            /**
             * @see com.inet.remote.gui.modules.adhoc.components.RowTableModel#getButtonColumn()
             */
            @Override
            public int getButtonColumn() {
                return 4;
            }

            /**
             * @see nextapp.echo2.app.table.TableModel#getRowCount()
             */
            @Override
            public int getRowCount() {
                // Like the columns model, the size is read from the current crosstab on each call.
                return crosstab.getRows().size();
            }

            /**
             * @see nextapp.echo2.app.table.TableModel#getValueAt(int, int)
             */
            @Override
            public Object getValueAt( int column, int row ) {
                List rows = crosstab.getRows();
                if( rows != null && row >= 0 && row < rows.size() ) {
                    return rows.get( row );
                } else {
                    return null;
                }
            }

            /**
             * @see com.inet.remote.gui.modules.adhoc.components.DataTableModel#removeRow(int)
             */
            @Override
            public void removeRow( int row ) {
                List rows = crosstab.getRows();
                rows.remove( row );
                showLimitMessage( rowsHeader, "Crosstab.Rows", rows.size(), 9 );
                super.removeRow( row );
            }

            /**
             * @see CrosstabModel#appendRow(VO)
             */
            @Override
            public void appendRow( VO cell ) {
                // Only FieldVO cells become new row groups. The tenth field is refused, and the
                // ninth adds the maximum note to the rows header.
                if( cell instanceof FieldVO ) {
                    // append only if cell is a FieldVO
                    List rows = crosstab.getRows();
                    if( rows.size() >= 9 ) {
                        // we don't allow more than 9 rows
                        return;
                    }
                    rows.add( new GroupVO( (FieldVO)cell ) );
                    // show max limit message if max reached
                    showLimitMessage( rowsHeader, "Crosstab.Rows", rows.size(), 9 );
                    super.appendRow( cell );

                }
            }

            /**
             * @see com.inet.remote.gui.modules.adhoc.components.DataTableModel#moveRow(int, boolean)
             */
            @Override
            public int moveRow( int row, boolean up ) {
                return moveListRow( row, up, crosstab.getRows() );
            }
        };
    }

    /**
     * Four columns: spacer, sum label, sum-dialog button and button column 3, one fewer than the
     * group tables. Unlike them, it has no entry limit and turns each field into a SumVO through
     * the sum helper.
     */
    private CrosstabModel createDataModel() {
        return new CrosstabModel() {

            /**
             * @see nextapp.echo2.app.table.TableModel#getColumnCount()
             */
            @Override
            public int getColumnCount() {
                return 4;
            }

            /**
             * @see com.inet.remote.gui.modules.adhoc.components.RowTableModel#getButtonColumn()
             */
            @Override
            public int getButtonColumn() {
                // Column 3 is the button column here; DataFieldRenderer returns null for it.
                return 3;
            }

            /**
             * @see nextapp.echo2.app.table.TableModel#getRowCount()
             */
            @Override
            public int getRowCount() {
                // Reports one row even without sums, so the empty table still has a row. With 0
                // sums there is 1 row whose value is null and renders empty; with 3 sums there are
                // 3 rows.
                return Math.max( 1, crosstab.getSums() != null ? crosstab.getSums().size() : 0 );
            }

            /**
             * @see nextapp.echo2.app.table.TableModel#getValueAt(int, int)
             */
            @Override
            public Object getValueAt( int column, int row ) {
                // Same bounds-checked lookup as the group models, over the sums list; row 0 of an
                // empty or null list gives null.
                List sums = crosstab.getSums();
                if( sums != null && row >= 0 && row < sums.size() ) {
                    return sums.get( row );
                } else {
                    return null;
                }
            }

            /**
             * @see com.inet.remote.gui.modules.adhoc.components.DataTableModel#removeRow(int)
             */
            @Override
            public void removeRow( int row ) {
                crosstab.getSums().remove( row ); // the model has at least 1 row
                // Once the last sum is gone, the model still reports one placeholder row, so the
                // selection of row 0 is cleared and selection is disabled to keep that empty row
                // from being selected.
                if( crosstab.getSums() == null || crosstab.getSums().size() == 0 ) {
                    dataTable.getSelectionModel().setSelectedIndex( 0, false );
                    dataTable.setSelectionEnabled( false );
                }
                super.removeRow( row );
            }

            /**
             * @see CrosstabModel#appendRow(VO)
             */
            @Override
            public void appendRow( VO cell ) {
                if( cell instanceof FieldVO ) {
                    // append only if cell is a FieldVO
                    List sums = crosstab.getSums();
                    // The helper receives the new field, the current sums list and the data-view
                    // mode to build the SumVO. Selection is switched on because a real row now
                    // exists.
                    sums.add( sumHelper.createSum( (FieldVO)cell, sums, getModule().isDataViewMode() ) );
                    dataTable.setSelectionEnabled( true );
                    super.appendRow( cell );
                }
            }

            /**
             * @see com.inet.remote.gui.modules.adhoc.components.DataTableModel#moveRow(int, boolean)
             */
            @Override
            public int moveRow( int row, boolean up ) {
                return moveListRow( row, up, crosstab.getSums() );
            }
        };
    }

    /**
     * Creates a button to use it as cellrenderer component for the 1st column of each datatable.
     * 
     * @param disabledBackground
     *            the background color the button component should use
     */
    private Button createSpacer( Color disabledBackground ) {
        // The disabled button only fills the 20 by 18 px first cell with the given color; the
        // zero-width border with no style keeps the cell flat.
        Button spacer = new Button();
        spacer.setWidth( new Extent( 20 ) );
        spacer.setHeight( new Extent( 18 ) );
        spacer.setDisabledBackground( disabledBackground );
        spacer.setEnabled( false );
        spacer.setDisabledBorder( new Border( 0,  disabledBackground, Border.STYLE_NONE ) );
        // a style name without definition, so no style is applied to the spacer
        spacer.setStyleName( "gibtsnicht" );
        return spacer;
    }

    /**
     * Rewrites the first Label found under the header. With limit 9, a size of 8 restores the
     * plain title, and a size of 9 shows the title followed by the max-reached text in
     * parentheses. Other sizes leave the text as it is, and a header without a Label is skipped.
     */
    private void showLimitMessage( Component header, String details, int size, int limit ) {
        Label headerLabel = findLabel( header );
        if( headerLabel != null ) {
            if( size == limit - 1 ) {
                headerLabel.setText( msg.getMsg( details ) );
            }
            if( size == limit ) {
                headerLabel.setText( msg.getMsg( details ) + " " + "(" + msg.getMsg( "Crosstab.maxReached" ) + ")" );
            }
        }
    }

    /**
     * Depth-first search in child order: a child that is a Label is returned at once; otherwise
     * its own subtree is searched before the next sibling. Returns null when the tree holds no
     * Label.
     */
    private Label findLabel( Component header ) {
        for( int i = 0; i < header.getComponentCount(); i++ ) {
            Component component = header.getComponent( i );
            if( component instanceof Label ) {
                return (Label)component;
            }
            Label found = findLabel( component );
            if( found != null ) {
                return found;
            }
        }
        return null;
    }

    /**
     * Wraps a table as a shortcut action of the field list. The wrapper grid is the target
     * component, the icon and message key describe the action, and performing it appends the
     * chosen field to the table's model.
     */
    private SelectionList.ShortcutAction createDropHandler( final Component parent, final ImageReference icon, final String title, final CrosstabTable table ) {
        return new SelectionList.ShortcutAction() {

            /**
             * @see com.inet.remote.gui.modules.adhoc.components.SelectionList.ShortcutAction#getIcon()
             */
            @Override
            public ImageReference getIcon() {
                return icon;
            }

            /**
             * @see com.inet.remote.gui.modules.adhoc.components.SelectionList.ShortcutAction#getTargetComponent()
             */
            @Override
            public Component getTargetComponent() {
                return parent;
            }

            /**
             * @see com.inet.remote.gui.modules.adhoc.components.SelectionList.ShortcutAction#getShortcutKey()
             */
            @Override
            public String getShortcutKey() {
                return title;
            }

            /**
             * @see com.inet.remote.gui.modules.adhoc.components.SelectionList.ShortcutAction#performAction(VO)
             */
            @Override
            public void performAction( VO cell ) {
                // A disabled table ignores the field, so nothing is appended and no refresh fires.
                if( table.isEnabled() ) {
                    CrosstabModel model = table.getCrosstabModel();
                    model.appendRow( cell );
                }
            }

        };
    }

    /**
     * Table of the crosstab page. Ensures that the crosstab model is returned when {@link #getDataModel()} is
     * requested.
     */
    class CrosstabTable extends DataTable {

        /**
         * Creates a new instance of CrosstabTable
         * 
         * @param tableModel
         *            the {@link nextapp.echo2.app.table.TableModel} holding the data values
         */
        public CrosstabTable( CrosstabModel tableModel ) {
            // Accepting only a CrosstabModel here is what the casts in getCrosstabModel rely on.
            super( tableModel, msg );
        }

        /**
         * @return the {@code super.getDataModel()}'s as an {@link CrosstabModel}
         */
        public CrosstabModel getCrosstabModel() {
            return (CrosstabModel)super.getDataModel();
        }

        /**
         * @return the {@code super.getDataModel()}
         */
        @Override
        public DataTableModel getDataModel() {
            // Both getDataModel and getModel route through getCrosstabModel, so callers of either
            // receive the same model the page edits.
            return getCrosstabModel();
        }

        /**
         * @see nextapp.echo2.app.Table#getModel()
         */
        @Override
        public TableModel getModel() {
            return getCrosstabModel();
        }
    }

    /**
     * Base of the three page models. appendRow fires a single-row insertion, and appendRow,
     * removeRow and fireTableDataChanged all call refreshDataTable so the data table background
     * follows its content. The subclasses edit the crosstab lists first and then call these
     * versions through super.
     */
    abstract class CrosstabModel extends RowTableModel {

        public void appendRow( VO cell ) {
            // fire the insertion of the last row
            int lastRow = Math.max( getRowCount() - 1, 0 );
            // With 3 rows after an append, row 2 is reported inserted; the clamp keeps the index
            // at 0 when the count is 0.
            fireTableRowsInserted( lastRow, lastRow );
            refreshDataTable( this );
        }

        @Override
        public void removeRow( int row ) {
            super.removeRow( row );
            refreshDataTable( this );
        }

        @Override
        public void fireTableDataChanged() {
            super.fireTableDataChanged();
            refreshDataTable( this );
        }

    }

    /**
     * Draws one data-table row per SumVO: the spacer in column 0, the sum label in column 1 and a
     * button opening the sum dialog in column 2. Any other column yields null.
     */
    private class DataFieldRenderer implements TableCellRenderer {

        private final Color color;

        private FieldLabelFactory labelFactory = new FieldLabelFactory( false );

        public DataFieldRenderer( Color backgroundColor ) {
            this.color = backgroundColor;
        }

        @Override
        public Component getTableCellRendererComponent( Table table, Object value, int column, int row ) {
            if( column == 0 ) {
                return createSpacer( color );
            }
            // A null value, such as that of the placeholder row of an empty table, reaches this
            // check and gives an empty label after the spacer.
            if( !( value instanceof SumVO ) ) {
                return new Label();
            }
            final SumVO sum = (SumVO)value;
            if( column == 1 ) {
                // data cell
                Label label = labelFactory.createLabel( sum );
                label.setLineWrap( false );
                label.setStyleName( "plain" );
                return label;
            } else if( column == 2 ) {
                // button opening the sum dialog of the data cell
                final Button cellSumButton = new Button( sumIcon );
                cellSumButton.setToolTipText( msg.getMsg( "SumDialog.title" ) );
                cellSumButton.setStyleName( AdHocStyles.buttonInTable.getName() );
                cellSumButton.addActionListener( new ActionListener() {

                    @Override
                    public void actionPerformed( ActionEvent e ) {
                        // The dialog takes FieldVO entries, so every VO of fields is cast; before
                        // any page data has arrived, the list stays empty.
                        List<FieldVO> fieldList = new ArrayList<FieldVO>(fields != null ? fields.size() : 0);
                        if( fields!= null )
                        {
                            for( VO vo : fields )
                            {
                                fieldList.add( (FieldVO)vo );
                            }
                        }
                        // The dialog receives the edited sum, the module locale, the field list,
                        // the full sums list and the data-view mode, and is shown by adding it to
                        // the content of the active application's default window.
                        final SumFieldDialog sumDialog = new SumFieldDialog( sum, msg, getModule().getLocale(), fieldList, crosstab.getSums(), getModule().isDataViewMode(), false );
                        ApplicationInstance.getActive().getDefaultWindow().getContent().add( sumDialog );
                        sumDialog.addWindowPaneListener( new WindowPaneListener() {

                            @Override
                            public void windowPaneClosing( WindowPaneEvent e ) {
                                // On closing, a result unequal to the original sum replaces it at
                                // the original sum's index in the crosstab, and only that row is
                                // redrawn. An equal result leaves the list and table untouched.
                                SumVO sumResult = sumDialog.getResult();
                                if( !sumResult.equals( sum ) ) {
                                    // values have changed
                                    int oldPosition = crosstab.getSums().indexOf( sum );
                                    // update datatable for ui
                                    crosstab.getSums().set( oldPosition, sumResult );
                                    // update table entry
                                    dataTable.getCrosstabModel().fireTableRowsUpdated( oldPosition, oldPosition );
                                }
                            }

                        } );
                    }
                } );

                return cellSumButton;
            }
            return null;
        }

    }

    /**
     * Draws one columns-table or rows-table row per GroupVO: the spacer in column 0, the field
     * label in column 1, the time-period menu in column 2 and the sort menu in column 3. Any other
     * column yields null.
     */
    private class GroupRenderer implements TableCellRenderer {

        private FieldLabelFactory labelFactory = new FieldLabelFactory( false );

        private final Color color;

        public GroupRenderer( Color backgroundColor ) {
            this.color = backgroundColor;
        }

        @Override
        public Component getTableCellRendererComponent( Table table, Object obj, int column, final int rowIndex ) {
            if( column == 0 ) {
                // The spacer takes the table color only when both the table and its parent are
                // enabled; otherwise it takes the default background.
                boolean isEnabled = table.isEnabled() && table.getParent().isEnabled();
                return createSpacer( isEnabled ? color : DefaultStyle.BACKGROUND_COLOR );
            }
            if( !( obj instanceof GroupVO ) ) {
                return new Label();
            }
            final GroupVO group = (GroupVO)obj;
            // Before each label is made, the shared label factory is switched to detailed labels
            // unless the module is in data-view mode.
            if( column == 1 ) {
                // data cell
                labelFactory.setDetailed( !context.isDataViewMode() );
                Label label = labelFactory.createLabel( group.getField() );
                label.setLineWrap( false );
                label.setStyleName( "plain" );
                return label;
            } else if( column == 2 || column == 3 ) {
                if( column == 2 ) {
                    if( !group.containsDateTimeField() ) {
                        // no time period menu (column 2) for groups without date field
                        return new Label( SortMenuBar.emptyIcon );
                    }
                }
                // One listener serves both menus. It reads the chosen value from the item's
                // KEY_VALUE attribute and, depending on its type, stores the sort order, time
                // period or interval type on the group, then sets the same value on the root
                // SortMenuBar so the menu shows the current choice.
                ActionListener sortAction = new ActionListener() {

                    @Override
                    public void actionPerformed( ActionEvent e ) {
                        MenuItem item = (MenuItem)e.getSource();
                        Object value = item.getAttribute( "KEY_VALUE" );
                        SortMenuBar mainMenu = (SortMenuBar)item.getRootMenu();
                        if( value instanceof GroupVO.SortOrder ) {
                            // sort menu action performed
                            group.setSortOrder( (GroupVO.SortOrder)value );
                            mainMenu.setSortOrder( (GroupVO.SortOrder)value );
                        } else if( value instanceof GroupVO.TimePeriod ) {
                            // time period menu action performed
                            group.setGroupingByTimePeriod( (GroupVO.TimePeriod)value );
                            mainMenu.setTimePeriod( (GroupVO.TimePeriod)value );
                        } else if( value instanceof GroupVO.IntervalType ) {
                            // interval menu action performed
                            group.setIntervalType( (GroupVO.IntervalType)value );
                            mainMenu.setIntervalType( (GroupVO.IntervalType)value );
                        }
                    }
                };
                // The field's value type is passed only to the time-period menu built for column
                // 2.
                final int fieldType = group.getField().getValueType();
                SortMenuBar sortMenu = null;
                // Column 2 builds the time-period menu from the group's current period and
                // interval type; column 3 builds the sort-order menu from its current sort order.
                if( column == 2 ) {
                    sortMenu = new SortMenuBar( sortAction, group.getGroupingByTimePeriod(), group.getIntervalType(), msg, fieldType, "Row" + rowIndex );
                } else {
                    sortMenu = new SortMenuBar( sortAction, group.getSortOrder(), true, msg );
                }
                // Menus open on click, and a disabled table yields a disabled menu.
                sortMenu.setClickToOpen( true );
                sortMenu.setKeepAlive( false );
                sortMenu.setEnabled( table.isEnabled() );
                return sortMenu;
            }
            return null;
        }

    }
}

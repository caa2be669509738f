package com.inet.remote.gui.modules.adhoc.page;

import com.inet.adhoc.base.model.FieldVO;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.model.VOList;
import com.inet.adhoc.base.model.filter.Expr;
import com.inet.adhoc.base.model.filter.ExprValue;
import com.inet.adhoc.base.model.filter.FilterVO;
import com.inet.adhoc.base.model.filter.Op;
import com.inet.adhoc.base.page.PageType;
import com.inet.remote.gui.echo2.DateTextField;
import com.inet.remote.gui.i18n.Msg;
import com.inet.remote.gui.modules.adhoc.AdHocIcons;
import com.inet.remote.gui.modules.adhoc.AdHocModule;
import com.inet.remote.gui.modules.adhoc.components.DataTable;
import com.inet.remote.gui.modules.adhoc.components.DataTableModel;
import com.inet.remote.gui.modules.adhoc.components.PanelFactory;
import com.inet.remote.gui.modules.adhoc.components.SelectionList;
import com.inet.remote.gui.style.AdHocStyles;

import echopointng.DirectHtml;
import echopointng.MenuBar;
import echopointng.MenuButton;
import echopointng.MenuItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.Color;
import nextapp.echo2.app.Column;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.ImageReference;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.ResourceImageReference;
import nextapp.echo2.app.Row;
import nextapp.echo2.app.SplitPane;
import nextapp.echo2.app.Table;
import nextapp.echo2.app.TextField;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.event.DocumentEvent;
import nextapp.echo2.app.event.DocumentListener;
import nextapp.echo2.app.table.TableCellRenderer;

public class FilterPage extends AbstractPage
{
    private static final ResourceImageReference visualLinkingIcon = AdHocIcons.getIcon( "t_visuallinking_16.gif" );


    /**
     * Label and icon per operator: index 0 is the String label, index 1 the ImageReference.
     * OperatorMenu casts both, and every operator that Op.getOperators can return needs an entry,
     * or the menu fails on a null array.
     */
    private HashMap<Op, Object[]> operatorLabelsAndIcons = new HashMap<Op, Object[]>();

    private DataTable filterTable;

    private FilterVO filter = new FilterVO();

    private SelectionList columnList;

    /**
     * the background color for invalid values
     */
    public static final Color INVALID_COLOR = new Color( 0xFFB3B3 );

    private final AdHocModule context;

    /**
     * Page for defining the filter
     * 
     * @param msg
     */
    public FilterPage( final Msg msg, AdHocModule context )
    {
        super( PageType.Filter );
        this.context = context;
        if( operatorLabelsAndIcons.isEmpty() )
        {
            operatorLabelsAndIcons.put( Op.OP_EQUAL, new Object[]{msg.getMsg( "Filter.equal" ), AdHocIcons.getIcon( "JoinOp_EQ.png" )} );
            operatorLabelsAndIcons.put( Op.OP_NOT_EQUAL, new Object[]{msg.getMsg( "Filter.not_equal" ), AdHocIcons.getIcon( "JoinOp_NE.png" )} );
            operatorLabelsAndIcons.put( Op.OP_GREATER_THAN, new Object[]{msg.getMsg( "Filter.greater_than" ), AdHocIcons.getIcon( "JoinOp_GET.png" )} );
            operatorLabelsAndIcons.put( Op.OP_GREATER, new Object[]{msg.getMsg( "Filter.greater" ), AdHocIcons.getIcon( "JoinOp_GT.png" )} );
            operatorLabelsAndIcons.put( Op.OP_LESS_THAN, new Object[]{msg.getMsg( "Filter.less_than" ), AdHocIcons.getIcon( "JoinOp_LET.png" )} );
            operatorLabelsAndIcons.put( Op.OP_LESS, new Object[]{msg.getMsg( "Filter.less" ), AdHocIcons.getIcon( "JoinOp_LT.png" )} );
            operatorLabelsAndIcons.put( Op.OP_CONTAINS, new Object[]{msg.getMsg( "Filter.contains" ), AdHocIcons.getIcon( "FilterOp_LIKE.png" )} );
            operatorLabelsAndIcons.put( Op.OP_CONTAINS_NOT, new Object[]{msg.getMsg( "Filter.contains_not" ), AdHocIcons.getIcon( "FilterOp_LIKE_not.png" )} );
            operatorLabelsAndIcons.put( Op.OP_BETWEEN, new Object[]{msg.getMsg( "Filter.between" ), AdHocIcons.getIcon( "FilterOp_IN.png" )} );
            operatorLabelsAndIcons.put( Op.OP_NULL, new Object[]{msg.getMsg( "Filter.null" ), AdHocIcons.getIcon( "FilterOp_ISNULL.png" )} );
            operatorLabelsAndIcons.put( Op.OP_NOT_NULL, new Object[]{msg.getMsg( "Filter.not_null" ), AdHocIcons.getIcon( "FilterOp_NOTNULL.png" )} );
            operatorLabelsAndIcons.put( Op.OP_STARTS_WITH, new Object[]{msg.getMsg( "Filter.starts_with" ), AdHocIcons.getIcon( "FilterOp_STARTSWITH.png" )} );
            operatorLabelsAndIcons.put( Op.OP_STARTS_WITH_NOT, new Object[]{msg.getMsg( "Filter.starts_with_not" ), AdHocIcons.getIcon( "FilterOp_STARTSWITH_not.png" )} );
            operatorLabelsAndIcons.put( Op.OP_ENDS_WITH, new Object[]{msg.getMsg( "Filter.ends_with" ), AdHocIcons.getIcon( "FilterOp_ENDSWITH.png" )} );
            operatorLabelsAndIcons.put( Op.OP_ENDS_WITH_NOT, new Object[]{msg.getMsg( "Filter.ends_with_not" ), AdHocIcons.getIcon( "FilterOp_ENDSWITH_not.png" )} );
            operatorLabelsAndIcons.put( Op.OP_TRUE, new Object[]{msg.getMsg( "Filter.true" ), AdHocIcons.getIcon("FilterOp_TRUE.png")} );
            operatorLabelsAndIcons.put( Op.OP_FALSE, new Object[]{msg.getMsg( "Filter.false" ), AdHocIcons.getIcon("FilterOp_FALSE.png")} );
        }

        columnList = new SelectionList( "Columns.data", "Columns.dragColumn", msg, false );
        filterTable = new DataTable( createTableModel(), msg );

        SplitPane split = new SplitPane();
        split.setSeparatorPosition( new Extent( 200 ) );
        split.setResizable( true );

        split.add( columnList );

        filterTable.setDefaultRenderer( Object.class, new TableCellRenderer()
        {
            @Override
            public Component getTableCellRendererComponent( Table table, Object value, int column, int row )
            {
                // Column 3 is the remove column; getValueAt hands it to the superclass, so its
                // value is not a FilterRow and must not be cast below.
                if( column == 3 )
                {
                    return null;
                }

                // All other columns receive the FilterRow from getRow; column 4 gets one too but
                // renders nothing.
                final FilterRow frow = (FilterRow)value;

                if( column == 0 )
                {
                    // display the field name or the operator "AND" or "OR"
                    if( frow.joinRow )
                    {
                        // A concatOp of 0 reads the message "Filter.or", any other value reads
                        // "Filter.and".
                        Label lbl = new Label( msg.getMsg( "Filter." + (frow.concatOp == 0 ? "or" : "and") ) );
                        lbl.setStyleName( "plain" );
                        Row labelRow = new Row();
                        labelRow.setAlignment( Alignment.ALIGN_RIGHT );
                        labelRow.add( lbl );
                        return labelRow;
                    }
                    else
                    {
                        FieldVO field = frow.expr.getField();
                        Label lbl = new Label( field.getDisplayName( getModule().isDataViewMode() ), SelectionList.getFieldIcon( field ) );
                        lbl.setStyleName( "plain" );
                        return lbl;
                    }
                }
                else if( column == 1 )
                {
                    // display the filter operator (for example equal or between)
                    Op[] ops = Op.getOperators( frow.expr.getField().getValueType() );
                    // The listener keeps the row index and the FilterRow from this rendering; the
                    // table is refreshed after every change, so the next rendering builds new
                    // listeners.
                    ActionListener filterTypeListener = new ActionListener()
                    {
                        public void actionPerformed( ActionEvent e )
                        {
                            Op op = (Op)((MenuItem)e.getSource()).getAttribute( "KEY_VALUE" );
                            Expr expr = frow.expr;
                            if( !expr.getOp().equals( op ) )
                            {
                                // The field and the entered values carry over to the new operator.
                                // The refresh rebuilds the FilterRow, so the new operator's value
                                // count takes effect.
                                Expr newExpr = new Expr( expr.getField(), op, expr.getValue() );
                                replaceExpr( row, newExpr );
                                filterTable.getDataModel().fireTableDataChanged();
                            }
                        }
                    };
                    OperatorMenu menu = new OperatorMenu( filterTypeListener, frow.expr.getOp(), ops );
                    menu.setWidth( new Extent( 150 ) );
                    return menu;

                }

                else if( column == 2 )
                {
                    // display the input fields for the filter value(s)
                    int valueCount = frow.valueCount;
                    Row panel = new Row();
                    // A count of 0 leaves the panel empty, 1 shows the first value only, and 2 or
                    // more show both values.
                    if( valueCount > 0 )
                    {
                        panel.add( frow.createEditor( true ) );
                    }
                    if( valueCount > 1 )
                    {
                        panel.add( frow.createEditor( false ) );
                    }
                    panel.setCellSpacing( new Extent( 10 ) );

                    return panel;
                }

                return null;
            }
        } );

        // Column 4 holds no content and takes the spare width, so the other columns keep their
        // natural size.
        filterTable.getColumnModel().getColumn( 4 ).setWidth( new Extent( 99, Extent.PERCENT ) );

        Column column = new Column();
        column.setRenderId( "tableSpacer" );
        column.add( filterTable );
        // add some empty space
        column.add( new DirectHtml( "<div style=\"height:280px\"></div>" ) );


        PanelFactory filterPanel = PanelFactory.create( column, msg.getMsg( "Filter.filter" ), null );
        split.add( filterPanel );

        split.setStyleName( AdHocStyles.splitDefault.getName() );

        add( split );

        SelectionList.ShortcutAction action = new SelectionList.ShortcutAction()
        {

            @Override
            public void performAction( VO selection )
            {
                if( selection instanceof FieldVO )
                {
                    FieldVO field = (FieldVO)selection;
                    // the default operator is the first in the list
                    Op[] operators = Op.getOperators( field.getValueType() );
                    // The first operator is the default, so Op.getOperators must return at least
                    // one for every value type. The new ExprValue starts without values, and its
                    // editors start blank.
                    Expr expr = new Expr( field, operators[0], new ExprValue() );
                    filter.add( expr );

                    filterTable.getDataModel().fireTableDataChanged();
                }

            }

            @Override
            public Component getTargetComponent()
            {
                // The drop target is the filter panel.
                return filterPanel;
            }

            @Override
            public ImageReference getIcon()
            {
                return visualLinkingIcon;
            }

            @Override
            public String getShortcutKey()
            {
                return "shortcut.addFilter";
            }
        };

        columnList.addShortcutAction( action );
    }


    /**
     * Define a single row in the Filter table. The filter is a list of expression groups; the rows of all groups are
     * displayed one after another.
     */
    private class FilterRow
    {
        /**
         * Flag for a row that is not the first of its group; its first column shows the join condition (AND or OR)
         */
        private boolean joinRow;

        /**
         * Expression in the row
         */
        private Expr expr;

        /**
         * Number of values to display (input fields)
         */
        private int valueCount;

        /**
         * Concat operation type: 0 is displayed as OR, any other value as AND
         */
        private int concatOp;

        /**
         * Creates a new FilterRow
         * 
         * @param expr the expression for this row
         * @param joinRow - a new row corresponding to the join condition (AND or OR)
         */
        public FilterRow( Expr expr, boolean joinRow )
        {
            this.expr = expr;
            this.joinRow = joinRow;
            // The value count is fixed when the row is built; a new FilterRow is made on every
            // getValueAt, so it follows operator changes.
            this.valueCount = expr.getOp().getRequiredValueCount();
            this.concatOp = expr.getConcatOp();
        }

        /**
         * Value types 6 and 7, whose values are validated as numbers
         * 
         * @return true if the field has the value type 6 or 7
         */
        boolean isNumberType()
        {
            int valueType = expr.getField().getValueType();
            return valueType == 6 || valueType == 7;
        }

        /**
         * Value types 9, 10 and 15, whose values are edited as dates
         * 
         * @return true if the field has the value type 9, 10 or 15
         */
        boolean isDateType()
        {
            int valueType = expr.getField().getValueType();
            return valueType == 9 || valueType == 10 || valueType == 15;
        }

        /**
         * A plain filter includes all other input
         * 
         * @return true if the field is neither of the numeric nor of the date value types
         */
        boolean isPlainType()
        {
            return !isNumberType() && !isDateType();
        }

        /**
         * Creates the component for editing expression value(s)
         * 
         * @param first - if true, the editor is for the first value, otherwise for the second
         * @return the editor component
         */
        Component createEditor( final boolean first )
        {
            Object value = first ? expr.getValue().getValue1() : expr.getValue().getValue2();

            if( isPlainType() || isNumberType() )
            {
                final TextField input = new TextField();
                // listener for filter value changes
                input.getDocument().addDocumentListener( new DocumentListener()
                {
                    public void documentUpdate( DocumentEvent event )
                    {
                        // Every keystroke is written straight into the expression, even when
                        // invalid. Numbers are stored as their text; only the background marks bad
                        // input, and getUserChoices drops such rows.
                        String string = input.getText();
                        if( first )
                        {
                            expr.getValue().setValue1( string );
                        }
                        else
                        {
                            expr.getValue().setValue2( string );
                        }
                        if( isNumberType() )
                        {
                            boolean isNumber = isNumeric( string );
                            input.setBackground( isNumber ? Color.WHITE : INVALID_COLOR );
                        }
                    }
                } );
                // the default value of the expression filter value
                input.setText( value == null ? "" : value.toString() );
                // The width is 310 for a single editor and 150 for each of two editors, so with
                // the 10 pixel cell spacing both layouts take the same room (150 + 10 + 150 =
                // 310).
                input.setWidth( new Extent( valueCount == 1 ? 310 : 150 ) );
                return input;
            }
            else
            {
                DateTextField input = new DateTextField();
                input.setUseTime( true );
                // This requires the first child of DateTextField to be its TextField.
                final TextField textField = (TextField)input.getComponent( 0 );

                // listening for changes of the filter value
                textField.getDocument().addDocumentListener( new DocumentListener()
                {
                    public void documentUpdate( DocumentEvent event )
                    {
                        Date date = input.getDate();
                        String string = textField.getText();
                        boolean isDate = date != null;
                        if( first )
                        {
                            // A parsed Date is stored when there is one; otherwise the raw text is
                            // stored and the field is marked invalid.
                            expr.getValue().setValue1( isDate ? date : string );
                        }
                        else
                        {
                            expr.getValue().setValue2( isDate ? date : string );

                        }
                        Color color = isDate ? Color.WHITE : FilterPage.INVALID_COLOR;
                        textField.setBackground( color );
                    }
                } );

                // A Date goes through setDate so the date field formats it; any other value, such
                // as text entered under a previous operator, is shown as it is.
                if( value instanceof Date )
                {
                    input.setDate( (Date)value );
                }
                else
                {
                    // the default value
                    textField.setText( value == null ? "" : value.toString() );
                }

                input.setWidth( new Extent( valueCount == 1 ? 310 : 150 ) );

                return input;
            }

        }
    }

    /**
     * Helper function to get a row of the filter table. The filter is a list of lists, so the index counts through
     * the expressions of all groups one after another.
     * 
     * @param row the row index
     * @return the row or null if the index is out of range
     */
    FilterRow getRow( int row )
    {
        // The row index runs through all groups in order. For example, with group sizes 2 and 3,
        // row 3 skips the first group (3 - 2 = 1) and becomes index 1 of the second group, so it
        // is a join row.
        int all = filter.getSize();
        if( all > 0 && row < all )
        {
            for( VOList<Expr> list : filter.getFilter().getVOList() )
            {
                int listSize = list.getSize();
                if( row < listSize )
                {
                    Expr expr = list.getVOList().get( row );
                    // Only the first expression of each group (index 0) is shown without a join
                    // label.
                    return new FilterRow( expr, row > 0 );
                }
                row -= listSize;
            }
        }
        return null;
    }

    /**
     * @param row the row to replace
     * @param expr the new Expr
     */
    void replaceExpr( int row, Expr expr )
    {
        int all = filter.getSize();
        if( all > 0 && row < all )
        {
            for( VOList<Expr> list : filter.getFilter().getVOList() )
            {
                int listSize = list.getSize();
                if( row < listSize )
                {
                    // An index outside all groups changes nothing.
                    list.getVOList().set( row, expr );
                    return;
                }
                row -= listSize;
            }
        }
    }

    /**
     * create the table model for the filter table
     * 
     * @return the model
     */
    private DataTableModel createTableModel()
    {
        return new DataTableModel()
        {
            @Override
            public int getColumnCount()
            {
                return 5;
            }

            @Override
            public int getButtonColumn()
            {
                return 3;
            }

            @Override
            public int getRowCount()
            {
                // This must equal the total number of expressions over all groups, the range that
                // getRow maps back.
                return filter.getSize();
            }

            @Override
            public Object getValueAt( int column, int row )
            {
                if( column != getButtonColumn() )
                {
                    return getRow( row );
                }
                return super.getValueAt( column, row );
            }

            @Override
            public void removeRow( int row )
            {
                int all = filter.getSize();
                if( all > 0 && row < all )
                {
                    for( VOList<Expr> list : filter.getFilter().getVOList() )
                    {
                        int listSize = list.getSize();
                        if( row < listSize )
                        {
                            // Only the expression is removed; the other expressions of its group
                            // move up one row.
                            list.getVOList().remove( row );
                            fireTableDataChanged();
                            return;
                        }
                        row -= listSize;
                    }
                }
            }
        };
    }

    /**
     * @see com.inet.remote.gui.modules.adhoc.page.AbstractPage#setPageData(com.inet.adhoc.base.model.VO)
     */
    @Override
    @SuppressWarnings("unchecked")
    public void setPageData( VO pageData )
    {
        VOList<FieldVO> list = (VOList<FieldVO>)pageData;
        List<FieldVO> hiddenList = new ArrayList<FieldVO>();
        if( list != null && list.getVOList() != null )
        {
            // skip fields with the value type -10 or -1
            for( FieldVO field : list.getVOList() )
            {
                switch( field.getValueType() )
                {
                    case -10:
                    case -1:
                        continue;
                }
                hiddenList.add( field );
            }
        }
        columnList.setFields( hiddenList, !context.isDataViewMode() );
    }

    /**
     * @see com.inet.remote.gui.modules.adhoc.page.AbstractPage#getUserChoices()
     */
    @Override
    public VO getUserChoices()
    {
        // filter out invalid rows
        FilterVO result = new FilterVO();
        // Only valid expressions go into a new FilterVO, each added with the same add call used
        // for new fields. The page's own filter is left unchanged, so invalid rows stay on screen
        // for correction.
        Iterator<VOList<Expr>> it = filter.getFilter().getVOList().iterator();
        while( it.hasNext() )
        {
            VOList<Expr> vo = it.next();
            for( Expr expr : vo.getVOList() )
            {
                if( isExprValid( expr ) )
                {
                    result.add( expr );
                }
            }
        }

        return result;
    }

    /**
     * @param expr
     * @return true if the expression is valid (not containing an invalid number or date)
     */
    private boolean isExprValid( Expr expr )
    {
        FilterRow frow = new FilterRow( expr, true );
        int valueCount = frow.valueCount;
        boolean result = expr.isValid();
        // Operators with no values and plain types count as valid even when expr.isValid() is
        // false; isValid() is consulted only for the numeric and date types.
        if( valueCount == 0 || frow.isPlainType() )
        {
            return true;
        }
        if( !result )
        {
            return false;
        }
        if( frow.isNumberType() )
        {
            result = isNumeric( expr.getValue().getValue1() );
            if( valueCount > 1 )
            {
                result &= isNumeric( expr.getValue().getValue2() );
            }
            return result;
        }
        else
        {
            // A date value must already be a Date; text that the date field could not parse is
            // kept as a String and is rejected here.
            result = expr.getValue().getValue1() instanceof Date;
            if( valueCount > 1 )
            {
                result &= expr.getValue().getValue2() instanceof Date;
            }
            return result;
        }
    }

    /**
     * @param valueObject the value to check
     * @return true if the value is a number or its string form can be parsed as one
     */
    private boolean isNumeric( Object valueObject )
    {
        // Null and the empty string are not numbers. Text goes through Double.parseDouble, so
        // "1.5", "1e3" and " 7 " pass, while "1,5" fails.
        if( valueObject == null )
        {
            return false;
        }
        if( valueObject instanceof Number )
        {
            return true;
        }
        try
        {
            Double.parseDouble( valueObject.toString() );
            return true;
        }
        catch( NumberFormatException e )
        {
            return false;
        }
    }

    /**
     * @param filterVO the filter to display, null for an empty filter
     */
    private void applyFilter( FilterVO filterVO )
    {
        // The given FilterVO is kept, not copied, so edits in the table change that object
        // directly.
        this.filter = filterVO == null ? new FilterVO() : filterVO;
        filterTable.getDataModel().fireTableDataChanged();
    }

    /**
     * @see com.inet.remote.gui.modules.adhoc.page.AbstractPage#setUserChoices(com.inet.adhoc.base.model.VO)
     */
    @Override
    public void setUserChoices( VO userData )
    {
        // verify if the user choices were changed
        FilterVO newFilter = (FilterVO)userData;
        // The new filter is applied only when its formula differs from the current valid choices;
        // otherwise the current filter stays, so rows the user is still typing into, or rows
        // judged invalid, are not thrown away. A null argument always clears the table.
        if( newFilter != null && newFilter.toFormulaString().equals( ((FilterVO)getUserChoices()).toFormulaString() ) )
        {
            return;
        }
        applyFilter( newFilter );
    }

    /**
     * The menu panel for selecting an operator (for example <, > or between).
     */
    private class OperatorMenu extends MenuBar
    {
        private ActionListener itemListener;

        private Op currentOp;

        /**
         * Creates a new OperatorMenu and builds the sub items for the menu
         * 
         * @param itemListener
         * @param operators the operators to be displayed inside the menu
         */
        public OperatorMenu( ActionListener itemListener, Op currentType, Op[] operators )
        {
            this.itemListener = itemListener;
            this.currentOp = currentType;

            setStyleName( AdHocStyles.defaultDropDownButton.getName() );
            setMenuAlwaysOnTop( true );
            setOpenOption( OPEN_ON_CLICK );

            buildItems( operators );
        }

        /**
         * Build all the menu items from the array of operators
         * 
         * @param operators the array of operators
         */
        private void buildItems( Op[] operators )
        {
            setInsets( new Insets( 0 ) );

            // the button showing the current operator
            Object[] values = operatorLabelsAndIcons.get( currentOp );
            // The current operator also needs an entry in the map.
            MenuButton button = new MenuButton( (String)values[0], (ImageReference)values[1] );
            button.setMenuAlwaysOnTop( true );
            button.setOpenOption( MenuButton.OPEN_ON_CLICK );
            button.setStyleName( AdHocStyles.defaultDropDownButton.getName() );

            // create all operators and add the items to the menu button
            for( Op op : operators )
            {
                values = operatorLabelsAndIcons.get( op );
                MenuItem menuItem = new MenuItem( (String)values[0], (ImageReference)values[1] );
                menuItem.addActionListener( itemListener );
                // The key must match the attribute read by the operator listener in the renderer.
                menuItem.setAttribute( "KEY_VALUE", op );
                menuItem.setStyleName( AdHocStyles.defaultDropDown.getName() );
                button.add( menuItem );
            }

            // add the button to the menu bar
            add( button );
        }
    }

}

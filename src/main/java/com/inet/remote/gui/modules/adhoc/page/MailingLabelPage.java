/*
 * Lets the user pick a predefined mailing label or enter custom label measures, shown in inch, cm
 * or mm. Sizes are stored as twips (1/1440 inch) in MailingLabelVO, and the fields show them
 * converted to the unit in `unit`. A label selection fills the fields from a predefined label and
 * enables them only for the custom label. A unit change converts custom values through twips, or
 * re-reads predefined values. getUserChoices converts custom fields back to twips and sets unit
 * and order on a new MailingLabelVO; setUserChoices restores list selection, unit and order.
 */
package com.inet.remote.gui.modules.adhoc.page;

import com.inet.adhoc.base.model.MailingLabelVO;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.page.PageType;
import com.inet.remote.gui.i18n.Msg;
import com.inet.remote.gui.modules.adhoc.components.SelectionList;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Locale;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.CheckBox;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.SelectField;
import nextapp.echo2.app.SplitPane;
import nextapp.echo2.app.TextField;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.layout.GridLayoutData;
import nextapp.echo2.app.list.ListCellRenderer;

/**
 * The page to configure mailing labels. <br>
 * UserData is {@link MailingLabelVO}
 */
public class MailingLabelPage extends AbstractPage
{

    /**
     * Lists MailingLabelVO.MAILIG_LABELS in array order, so a list index equals the array index
     * that setUserChoices counts.
     */
    private SelectionList labelSelector;

    // 0 = inch, 1 = cm, 2 = mm
    private Integer[] unitValues = new Integer[]{0, 1, 2};

    /**
     * The items are the Integer unit codes themselves; the cell renderer turns them into localized
     * names.
     */
    private SelectField unitSelector = new SelectField( unitValues );

    /**
     * Unit the fields are currently expressed in. It starts as cm, may switch to inch by locale,
     * and follows every unit change, so convertFields knows the old unit.
     */
    private int unit = 1;

    // Parameter
    private NumberField widthField = new NumberField( false );

    private NumberField heightField = new NumberField( false );

    private NumberField hGapField = new NumberField( false );

    private NumberField vGapField = new NumberField( false );

    private NumberField topMarginField = new NumberField( true );

    private NumberField leftMarginField = new NumberField( true );

    private NumberField bottomMarginField = new NumberField( true );

    private NumberField rightMarginField = new NumberField( true );

    private CheckBox acrossThenDownBox = new CheckBox();

    /**
     * Four columns: label, field, label, field, as addRow fills them.
     */
    private Grid labelGrid = new Grid( 4 );

    /**
     * Text field that keeps its text in one number format: entered text is re-parsed and
     * reformatted, and getValue parses it back.
     */
    private class NumberField
        extends TextField
    {
        private NumberFormat format;

        public NumberField( boolean integer )
        {
            format = integer ? NumberFormat.getIntegerInstance() : new DecimalFormat( "#0.00" );
        }

        public void setValue( double value )
        {
            // Zero is written as plain "0" instead of "0.00".
            if( value == 0 )
            {
                super.setText( "0" );
            }
            else
            {
                // super.setText skips the parsing override below, since the value is already a
                // number.
                super.setText( format.format( value ) );
            }
        }

        @Override
        public void setText( String text )
        {
            // Minus signs are stripped, so "-1.5" becomes 1.50; unparsable text becomes 0 and is
            // shown as a formatted zero.
            Number num = 0;
            try
            {
                if( text != null )
                {
                    text = text.replace( "-", "" );
                }
                num = format.parse( text );
            }
            catch( ParseException e )
            {
            }
            super.setText( format.format( num.doubleValue() ) );
        }

        public Number getValue()
        {
            // Empty or unparsable text yields 0, so calculations never receive null.
            String text = getText();
            if( text != null )
            {
                try
                {
                    return format.parse( text );
                }
                catch( ParseException e )
                {
                }
            }
            return 0;
        }
    }

    /**
     * The constructor
     * @param msg The message objects to retrieve the texts
     */
    public MailingLabelPage( final Msg msg )
    {
        super( PageType.MailingLabel );

        acrossThenDownBox.setText( msg.getMsg( "mailingLabels.across_then_down" ) );

        labelSelector = new SelectionList( null, null, msg, false );
        labelSelector.setItems( Arrays.asList( MailingLabelVO.MAILIG_LABELS ) );
        labelSelector.addSelectionListener( new ActionListener()
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                // Predefined labels are shown in the unit now selected; a custom choice keeps
                // whatever the fields hold.
                MailingLabelVO label = (MailingLabelVO)labelSelector.getSelectedValue();
                boolean custom = isCustomLabel( label );
                if( label != null && !custom )
                {
                    int newUnit = (Integer)unitSelector.getSelectedItem();
                    showLabel( label, newUnit );
                }
                // Fields are editable only for the custom label; predefined measures are display
                // only.
                setFieldsEnabled( custom );
            }
        } );

        unitSelector.setCellRenderer( new ListCellRenderer()
        {

            @Override
            public Object getListCellRendererComponent( Component list, Object value, int index )
            {
                // Maps the unit codes 0, 1 and 2 to localized names; any other code renders as
                // null.
                switch( ((Integer)value).intValue() )
                {
                    case 0 :
                        return msg.getMsg( "unit.inch" );
                    case 1 :
                        return msg.getMsg( "unit.cm" );
                    case 2 :
                        return msg.getMsg( "unit.mm" );
                }
                return null;
            }
        } );

        unitSelector.addActionListener( new ActionListener()
        {

            @Override
            public void actionPerformed( ActionEvent e )
            {
                MailingLabelVO label = (MailingLabelVO)labelSelector.getSelectedValue();
                int newUnit = (Integer)unitSelector.getSelectedItem();
                try
                {
                    // Custom values are converted from the previous unit; predefined values are
                    // read again from twips, which avoids rounding drift.
                    if( isCustomLabel( label ) )
                    {
                        convertFields( unit, newUnit );
                    }
                    else if( label != null )
                    {
                        showLabel( label, newUnit );
                    }
                }
                finally
                {
                    // Updated in finally, so `unit` matches the selector even if a conversion
                    // throws.
                    unit = newUnit;
                }
            }
        } );

        // default is cm
        Locale defaultLocale = Locale.getDefault();
        if( ApplicationInstance.getActive() != null )
        {
            defaultLocale = ApplicationInstance.getActive().getLocale();
        }
        String countryCode = defaultLocale == null ? null : defaultLocale.getCountry();
        // A null country or a US or Canada country selects inch; other countries keep cm.
        if( countryCode == null || Locale.US.getCountry().equals( countryCode ) || Locale.CANADA.getCountry().equals( countryCode ) )
        {
            // set inch as default for US and Canada
            unit = 0;
        }

        // Selects the selector entry whose code equals the chosen default unit.
        for( int i = 0; i < unitValues.length; i++ )
        {
            if( unitValues[i].intValue() == unit )
            {
                unitSelector.setSelectedIndex( i );
                break;
            }
        }

        String KEY_PREFIX = "mailingLabels.";
        // Unit
        addRow( new Label( msg.getMsg( "unit.unit" ) ), unitSelector, null, null );
        // Page and Insets Headers
        addRow( new Label(), new Label( msg.getMsg( KEY_PREFIX + "pageHeader" ) ), new Label(), new Label( msg.getMsg( KEY_PREFIX + "insetsHeader" ) ) );
        // Width and Top
        addRow( new Label( msg.getMsg( KEY_PREFIX + "width" ) ), widthField, new Label( msg.getMsg( KEY_PREFIX + "top" ) ), topMarginField );
        // Height and Left
        addRow( new Label( msg.getMsg( KEY_PREFIX + "height" ) ), heightField, new Label( msg.getMsg( KEY_PREFIX + "left" ) ), leftMarginField );
        // horizontal and Bottom
        addRow( new Label( msg.getMsg( KEY_PREFIX + "hGap" ) ), hGapField, new Label( msg.getMsg( KEY_PREFIX + "bottom" ) ), bottomMarginField );
        // vertical and Right
        addRow( new Label( msg.getMsg( KEY_PREFIX + "vGap" ) ), vGapField, new Label( msg.getMsg( KEY_PREFIX + "right" ) ), rightMarginField );

        // horizontal or vertical
        labelGrid.add( new Label() );
        GridLayoutData gld = new GridLayoutData();
        gld.setAlignment( Alignment.ALIGN_LEFT );
        acrossThenDownBox.setLayoutData( gld );
        labelGrid.add( acrossThenDownBox );

        labelGrid.setInsets( new Insets( 20, 10, 0, 0 ) );
        SplitPane pane = new SplitPane();
        pane.setSeparatorPosition( new Extent( 250 ) );
        pane.add( labelSelector );
        pane.add( labelGrid );
        add( pane );
    }

    /**
     * Adds one grid row of label and field pairs, each left-aligned with its own layout data.
     * Passing null for label2 ends the row after field1; field2 is then never read.
     */
    private void addRow( Label label1, Component field1, Label label2, Component field2 )
    {
        GridLayoutData gld = new GridLayoutData();
        gld.setAlignment( Alignment.ALIGN_LEFT );
        label1.setLayoutData( gld );
        labelGrid.add( label1 );
        gld = new GridLayoutData();
        gld.setAlignment( Alignment.ALIGN_LEFT );
        field1.setLayoutData( gld );
        labelGrid.add( field1 );

        if( label2 == null )
        {
            // gld belongs to field1 here. Spanning 3 columns lets it fill the rest of the 4-column
            // grid row, since 1 label + 3 = 4.
            gld.setColumnSpan( 3 );
            return;
        }

        gld = new GridLayoutData();
        gld.setAlignment( Alignment.ALIGN_LEFT );
        label2.setLayoutData( gld );
        labelGrid.add( label2 );
        gld = new GridLayoutData();
        gld.setAlignment( Alignment.ALIGN_LEFT );
        field2.setLayoutData( gld );
        labelGrid.add( field2 );
    }

    private void showLabel( MailingLabelVO label, int unit )
    {
        // Each twips value from the label is converted to the given unit and written through
        // setValue, which skips the parsing in setText.
        widthField.setValue( twipsToUnit( label.getWidth(), unit ) );
        heightField.setValue( twipsToUnit( label.getHeight(), unit ) );
        hGapField.setValue( twipsToUnit( label.getHGap(), unit ) );
        vGapField.setValue( twipsToUnit( label.getVGap(), unit ) );
        topMarginField.setValue( twipsToUnit( label.getMargins().top, unit ) );
        leftMarginField.setValue( twipsToUnit( label.getMargins().left, unit ) );
        bottomMarginField.setValue( twipsToUnit( label.getMargins().bottom, unit ) );
        rightMarginField.setValue( twipsToUnit( label.getMargins().right, unit ) );
    }

    /**
     * Recalculates the values in the text fields. Calculations are made with twips (1/1440 inch).
     * @param oldUnit The unit of the numbers in the fields
     * @param newUnit The unit of the new values
     */
    private void convertFields( int oldUnit, int newUnit )
    {
        // Each field goes old unit to twips to new unit; for example 2.54 cm gives 1440 twips,
        // which gives 1.00 inch.
        double twips = unitToTwips( widthField.getValue().doubleValue(), oldUnit );
        double newValue = twipsToUnit( twips, newUnit );
        widthField.setValue( newValue );

        twips = unitToTwips( heightField.getValue().doubleValue(), oldUnit );
        newValue = twipsToUnit( twips, newUnit );
        heightField.setValue( newValue );

        twips = unitToTwips( hGapField.getValue().doubleValue(), oldUnit );
        newValue = twipsToUnit( twips, newUnit );
        hGapField.setValue( newValue );

        twips = unitToTwips( vGapField.getValue().doubleValue(), oldUnit );
        newValue = twipsToUnit( twips, newUnit );
        vGapField.setValue( newValue );

        twips = unitToTwips( topMarginField.getValue().doubleValue(), oldUnit );
        newValue = twipsToUnit( twips, newUnit );
        topMarginField.setValue( newValue );

        twips = unitToTwips( leftMarginField.getValue().doubleValue(), oldUnit );
        newValue = twipsToUnit( twips, newUnit );
        leftMarginField.setValue( newValue );

        twips = unitToTwips( bottomMarginField.getValue().doubleValue(), oldUnit );
        newValue = twipsToUnit( twips, newUnit );
        bottomMarginField.setValue( newValue );

        twips = unitToTwips( rightMarginField.getValue().doubleValue(), oldUnit );
        newValue = twipsToUnit( twips, newUnit );
        rightMarginField.setValue( newValue );
    }

    private boolean isCustomLabel( MailingLabelVO selection )
    {
        // Custom labels are recognised by the name key "mailingLabels.custom" alone.
        return selection != null && "mailingLabels.custom".equals( selection.getName() );
    }

    @Override
    public VO getUserChoices()
    {
        MailingLabelVO label = (MailingLabelVO)labelSelector.getSelectedValue();
        if( label != null )
        {
            if( isCustomLabel( label ) )
            {
                // Field values are read in the current unit and turned into twips, then truncated
                // by the int casts below.
                double width = unitToTwips( widthField.getValue().doubleValue(), unit );
                double height = unitToTwips( heightField.getValue().doubleValue(), unit );
                double hGap = unitToTwips( hGapField.getValue().doubleValue(), unit );
                double vGap = unitToTwips( vGapField.getValue().doubleValue(), unit );
                double topMargin = unitToTwips( topMarginField.getValue().doubleValue(), unit );
                double leftMargin = unitToTwips( leftMarginField.getValue().doubleValue(), unit );
                double bottomMargin = unitToTwips( bottomMarginField.getValue().doubleValue(), unit );
                double rightMargin = unitToTwips( rightMarginField.getValue().doubleValue(), unit );
                java.awt.Insets margins = new java.awt.Insets( (int)topMargin, (int)leftMargin, (int)bottomMargin, (int)rightMargin );
                // Width and height are kept at least 1 twip; for example 5 cm gives 5 × 1440 /
                // 2.54 ≈ 2834.6, stored as 2834.
                label = new MailingLabelVO( "mailingLabels.custom", Math.max( 1, (int)width ), Math.max( 1, (int)height ), (int)hGap, (int)vGap, margins );
            }
            else
            {
                // A predefined label is shared by all sessions, so unit and order go to a copy.
                label = new MailingLabelVO( label.getName(), label.getWidth(), label.getHeight(), label.getHGap(), label.getVGap(), label.getMargins() );
            }
            // Unit and order are set on the new object, never on an entry from MAILIG_LABELS; a
            // null selection returns null.
            label.setUnit( unit );
            label.setRightDown( acrossThenDownBox.isSelected() );
        }
        return label;
    }

    @Override
    public void setUserChoices( VO userData )
    {
        MailingLabelVO label = (MailingLabelVO)userData;
        if( label != null )
        {
            // Sets the field unit before showLabel below, so the restored values and `unit` agree.
            unit = label.getUnit();
            if( !isCustomLabel( label ) )
            {
                int index = 0;
                // Finds the predefined label by name; an unknown name leaves the list selection
                // unchanged.
                for( MailingLabelVO mailingLabelVO : MailingLabelVO.MAILIG_LABELS )
                {
                    if( mailingLabelVO.getName().equals( label.getName() ) )
                    {
                        labelSelector.setSelectedIndex( index );
                        break;
                    }
                    index++;
                }
            }
            else
            {
                // Selects the first list entry and fills the fields from the stored custom
                // measures in the stored unit.
                labelSelector.setSelectedIndex( 0 );
                showLabel( label, label.getUnit() );
            }

            // Puts the unit selector on the stored unit's code; an unknown code leaves the
            // selector as it was.
            for( int i = 0; i < unitValues.length; i++ )
            {
                if( unitValues[i].intValue() == label.getUnit() )
                {
                    unitSelector.setSelectedIndex( i );
                    break;
                }
            }
            acrossThenDownBox.setSelected( label.isRightDown() );
        }
    }

    /**
     * Codes 0, 1 and 2 are inch, cm and mm; for example 1440 twips gives 1, 2.54 and 25.4. Any
     * other code returns twips unchanged.
     */
    public static double twipsToUnit( double twips, int unit )
    {
        switch( unit )
        {
            case 0 :
                return twips / 1440.0;
            case 1 :
                return twips * 2.54 / 1440.0;
            case 2 :
                return twips * 2.54 * 10.0 / 1440.0;
            default :
                return twips;
        }
    }

    /**
     * Inverse of twipsToUnit; for example 25.4 mm gives 25.4 × 1440 × 0.1 / 2.54 = 1440 twips.
     */
    public static double unitToTwips( double value, int unit )
    {
        switch( unit )
        {
            case 0 :
                return value * 1440.0;
            case 1 :
                return value * 1440.0 / 2.54;
            case 2 :
                return value * 1440.0 * 0.1 / 2.54;
            default :
                return value;
        }
    }

    /**
     * Covers all eight measure fields; the unit selector and the order checkbox are left
     * unchanged.
     */
    private void setFieldsEnabled( boolean enabled )
    {
        widthField.setEnabled( enabled );
        heightField.setEnabled( enabled );
        hGapField.setEnabled( enabled );
        vGapField.setEnabled( enabled );
        topMarginField.setEnabled( enabled );
        leftMarginField.setEnabled( enabled );
        bottomMarginField.setEnabled( enabled );
        rightMarginField.setEnabled( enabled );
    }
}

/*
 * Builds a modal Echo2 window for editing one summary (SumVO). It offers a first-field selector,
 * an operation select, an optional name field with an auto-name check box, and a parameter area.
 * That area shows either an nth-value text field or a second-field selector, depending on the
 * operation. All edits go to a private copy of the sum, so the caller's object stays unchanged,
 * and getResult hands back the copy only after OK passed validation, otherwise the original.
 * Changing the first field or the operation runs updateOperation, which refills the operation
 * list, replaces an unsupported operation, swaps the parameter area and, while auto-naming
 * applies, regenerates a name unique among the other sums.
 */
package com.inet.remote.gui.modules.adhoc.components;

import com.inet.adhoc.base.model.FieldVO;
import com.inet.adhoc.base.model.SumVO;
import com.inet.remote.gui.dialogs.MessageDialog;
import com.inet.remote.gui.i18n.Msg;
import com.inet.remote.gui.style.AdHocStyles;
import com.inet.remote.gui.style.DefaultStyle;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.CheckBox;
import nextapp.echo2.app.Column;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.Row;
import nextapp.echo2.app.SelectField;
import nextapp.echo2.app.SplitPane;
import nextapp.echo2.app.TextField;
import nextapp.echo2.app.WindowPane;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.app.layout.SplitPaneLayoutData;
import nextapp.echo2.app.list.DefaultListModel;

public class SumFieldDialog extends WindowPane implements ActionListener {

    /**
     * Shared width for the selects and text fields: 99 percent of the containing column.
     */
    private static final Extent fieldWidth = new Extent( 99, Extent.PERCENT );

    /**
     * Copy that every control writes into; getResult returns it only when the dialog was
     * confirmed.
     */
    private final SumVO editedSum;

    /**
     * The caller's sum, kept unmodified so that Cancel returns it exactly as it was passed in.
     */
    private final SumVO originalSum;

    private final Msg messages;

    /**
     * nthRowShown and secondRowShown record which parameter editor parameterRow holds, and at most
     * one is true at a time. updateParameterRow uses them to avoid rebuilding an editor that is
     * already shown, which would discard what the user typed or picked.
     */
    private boolean nthRowShown = false;

    private boolean secondRowShown = false;

    private final List<FieldVO> fields;

    /**
     * Private copy of the caller's list without the edited sum, used both for unique-name
     * generation and for the duplicate-name check.
     */
    private final List<SumVO> otherSums;

    private SelectField operationSelect;

    private SumOperationHelper sumHelper;

    private Column parameterRow;

    private CheckBox autoNameCheckBox;

    private TextField nthField;

    private TextField nameField;

    private final boolean useFieldNames;

    private final boolean showNameField;

    /**
     * Set to true only by the OK button after validation succeeded; Cancel sets it back to false.
     */
    private boolean confirmed = false;

    /**
     * Create new SumFieldDialog.
     * @param sum the sum.
     * @param messages the I18n messages.
     * @param locale the locale information.
     * @param fields the selectable fields.
     * @param otherSums the other existing sums (to generate new unique names).
     * @param useFieldNames flag passed to the name generation and the field labels.
     * @param showNameField if true, show a name field.
     */
    public SumFieldDialog( SumVO sum, Msg messages, Locale locale, List<FieldVO> fields, List<SumVO> otherSums, boolean useFieldNames, boolean showNameField ) {
        this.showNameField = showNameField;
        // The list is copied before the edited sum is removed, so the caller's list is not
        // modified; remove uses equals, so the first equal sum is dropped even if it is another
        // instance.
        this.otherSums = new ArrayList<SumVO>();
        this.otherSums.addAll( otherSums );
        this.otherSums.remove( sum );
        this.useFieldNames = useFieldNames;
        editedSum = sum.copy();
        originalSum = sum;
        this.messages = messages;
        this.fields = fields;
        sumHelper = new SumOperationHelper(messages, locale);
        buildUi();
    }

    private void buildUi() {
        setStyleName( AdHocStyles.windowDialog.getName());

        Column col = new Column();
        col.setCellSpacing( new Extent( 5 ) );
        col.setInsets( new Insets( 5 ) );

        // The check box must exist before createNameField runs, because the name field is enabled
        // only when the box is unchecked. Both controls are created even when showNameField is
        // false, because validation and naming read nameField in either case.
        createAutoNameBox();
        createNameField();

        if (showNameField) {
            col.add( createLabel( messages.getMsg( "SumDialog.fieldname" ) ) );
            col.add( nameField );
            col.add( autoNameCheckBox );
            // The dialog is made taller when the three name rows are added.
            setHeight( new Extent( 320 ) );
        } else {
            setHeight( new Extent( 250 ) );
        }
        col.add( createLabel( messages.getMsg( "SumDialog.firstfield" ) ) ); //$NON-NLS-1$
        col.add( createFieldSelector( true ) );
        col.add( createLabel( messages.getMsg( "SumDialog.summaryoperation" ) ) ); //$NON-NLS-1$
        // operationSelect starts empty; it is filled by the updateOperation call at the end of
        // this method, once parameterRow and nameField, which that call touches, exist.
        operationSelect = new SelectField();
        operationSelect.setWidth( fieldWidth );
        operationSelect.addActionListener( this );
        operationSelect.setStyleName( AdHocStyles.defaultSelect.getName());
        operationSelect.setRenderId( "sumOperation" );
        col.add( operationSelect );

        parameterRow = new Column();
        col.add( parameterRow );

        Button apply = new Button( messages.getMsg( "OK" ) ); //$NON-NLS-1$
        apply.setStyleName( AdHocStyles.buttonSmall.getName());
        apply.setRenderId( "btnOK" );
        apply.addActionListener( new ActionListener() {

            @Override
            public void actionPerformed( ActionEvent e ) {
                // Validation stores the nth value and the typed name in editedSum. If auto-naming
                // applies (box checked or disabled), the typed name is then replaced by a freshly
                // generated name that is unique among otherSums.
                if( validateInput() ) {
                    confirmed = true;
                    if( autoNameCheckBox == null || autoNameCheckBox.isSelected() || !autoNameCheckBox.isEnabled() ) {
                        String name = sumHelper.createName( editedSum, otherSums, useFieldNames );
                        editedSum.setName( name );
                        nameField.setText( name );
                    }
                    userClose();
                }
            }
        } );

        Button cancel = new Button( messages.getMsg( "Cancel" ) ); //$NON-NLS-1$
        cancel.setStyleName( AdHocStyles.buttonSmall.getName());
        cancel.setRenderId( "btnCancel" );
        cancel.addActionListener( new ActionListener() {

            @Override
            public void actionPerformed( ActionEvent e ) {
                confirmed = false;
                userClose();
            }
        } );

        SplitPane buttonPanel = new SplitPane( SplitPane.ORIENTATION_VERTICAL_BOTTOM_TOP );
        SplitPaneLayoutData buttonLayout = new SplitPaneLayoutData();
        buttonLayout.setAlignment( new Alignment( Alignment.CENTER, Alignment.TOP ) );

        Row buttonRow = new Row();
        buttonRow.add( apply );
        buttonRow.add( cancel );
        buttonRow.setLayoutData( buttonLayout );

        buttonRow.setCellSpacing( new Extent( 5 ) );
        buttonRow.setAlignment( new Alignment( Alignment.CENTER, Alignment.TOP ) );

        buttonPanel.add( buttonRow );
        buttonPanel.add( col );
        buttonPanel.setSeparatorPosition( new Extent( 30 ) );

        this.add( buttonPanel );

        // Fills the operation list for the current first field and builds the matching parameter
        // row; it must run after operationSelect and parameterRow exist.
        updateOperation( editedSum.getOperation() );

        setTitle( messages.getMsg( "SumDialog.popUp.title" ) ); //$NON-NLS-1$
        setModal( true );

        setRenderId( "sumFieldDialog" );
    }

    /**
     * Enabling the box also turns auto-naming off and unlocks the name field. Disabling it forces
     * auto-naming on, so the name is generated and the field is locked. Call this only after
     * construction, since it uses both the check box and the name field.
     */
    public void setAutoNameEnabled(boolean enabled) {
        autoNameCheckBox.setEnabled(enabled);
        applyAutoName(!enabled);
    }

    /**
     * Get dialog result. Returns private sum copy if the dialog was confirmed, the original sum otherwise.
     * @return the sum.
     */
    public SumVO getResult() {
        return confirmed ? editedSum : originalSum;
    }

    /**
     * The box starts checked when the current name is what createName produces with no other sums.
     * For example, a generated name X makes both X and "X #3" count as generated, while X2 does
     * not; Pattern.quote keeps regex characters in the generated name literal.
     */
    private Component createAutoNameBox() {

        autoNameCheckBox = new CheckBox( messages.getMsg( "SumDialog.autoname" ) ); //$NON-NLS-1$
        String generatedName = sumHelper.createName( editedSum, null, useFieldNames);
        // the name counts as generated if it is the generated name, optionally with a " #n" suffix
        boolean auto =  editedSum.getName().matches(Pattern.quote(generatedName)+"( #(\\d)+)?");
        autoNameCheckBox.setSelected( auto );

        autoNameCheckBox.addActionListener( this );

        autoNameCheckBox.setStyleName( AdHocStyles.checkBox.getName());
        return autoNameCheckBox;
    }

    private Component createLabel( String text ) {
        Label label = new Label( text );
        label.setStyleName( AdHocStyles.labelOnPageBG.getName());
        label.setEnabled( false );
        return label;
    }

    /**
     * Creates the name text field holding the current name; it is editable only while the
     * auto-name box is unchecked.
     */
    private Component createNameField() {
        nameField = new TextField();
        nameField.setText( editedSum.getName() );

        nameField.setWidth( fieldWidth );
        nameField.setEnabled( autoNameCheckBox != null && !autoNameCheckBox.isSelected() );
        nameField.setStyleName( AdHocStyles.textFieldDefault.getName());
        return nameField;
    }

    /**
     * Checks, in this order, the nth value (only when the operation requires it), a non-empty name
     * and a unique name. The first failure marks its field with the invalid color, opens an error
     * MessageDialog in the dialog's parent and returns false, so the dialog stays open. On success
     * the parsed nth and the trimmed name are stored in editedSum.
     */
    private boolean validateInput() {
        if( editedSum.getOperation().isNthRequired() ) {
            if( nthField != null ) {
                // Surrounding blanks are trimmed before parsing, so " 3 " gives 3, while "3.5" or
                // an empty field throws and fails validation.
                String text = nthField.getText().trim();
                try {
                    editedSum.setNth( Integer.parseInt( text ) );
                } catch( NumberFormatException nfe ) {
                    nthField.setBackground( DefaultStyle.INVALID_COLOR );
                    getParent().add( new MessageDialog( messages.getMsg( "SumDialog.title" ),  //$NON-NLS-1$
                                                        messages.getMsg( "SumDialog.Parameter.requiresNumericValue" ), MessageDialog.TYPE_ERROR ) ); //$NON-NLS-1$
                    return false;
                }
            }
        }

        String name = nameField.getText().trim();
        if( name.length() == 0) {
            nameField.setBackground( DefaultStyle.INVALID_COLOR );
            getParent().add( new MessageDialog( messages.getMsg( "SumDialog.title" ),messages.getMsg( "SumDialog.Name.isEmpty" ), MessageDialog.TYPE_ERROR ) ); //$NON-NLS-1$ //$NON-NLS-2$
            return false;
        }
        if( ! isUniqueName( name ) ) {
            nameField.setBackground( DefaultStyle.INVALID_COLOR );
            getParent().add( new MessageDialog( messages.getMsg( "SumDialog.title" ),messages.getMsg( "SumDialog.Name.duplicate" ), MessageDialog.TYPE_ERROR ) ); //$NON-NLS-1$ //$NON-NLS-2$
            return false;
        }
        editedSum.setName( name );
        return true;
    }

    /**
     * Exact, case-sensitive comparison against the other sums' names. The original sum is skipped,
     * so keeping its own name is allowed.
     */
    private boolean isUniqueName( String newName ) {
        for( SumVO otherSum : otherSums ) {
            if( otherSum != originalSum ) {
                if( newName.equals( otherSum.getName() ) ) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Builds a value select for the first field, offering all fields, or for the second field,
     * offering the helper's candidates. Each entry is labelled by FieldLabelFactory, the sum's
     * current field is preselected, and later user picks are written back into editedSum.
     */
    private Component createFieldSelector( final boolean isFirst ) {
        FieldVO field = isFirst ? editedSum.getFirstField() : editedSum.getSecondField();
        List<FieldVO> usedFields = fields;
        if(!isFirst) {
            // For the second field, only the candidates returned by sumHelper are offered.
            usedFields = sumHelper.getSecondFieldCandidates(usedFields);
        }
        // A current field missing from the offered fields is put at index 0 of a new list. It
        // stays selectable, and the caller's list is not changed.
        if( field != null && ! usedFields.contains( field ) ) {
            usedFields = new ArrayList<FieldVO>( usedFields );
            usedFields.add( 0, field );
        }
        FieldLabelFactory fieldRenderer = new FieldLabelFactory(!useFieldNames);
        FieldVO[] data = usedFields.toArray( new FieldVO[usedFields.size() ] );
        String[] fieldNames = new String[data.length];
        for(int i=0;i<data.length;i++) {
            fieldNames[i] = fieldRenderer.getLabel( data[i]);
        }
        ValueSelectField fieldSelector = new ValueSelectField(data, fieldNames );
        // The index stays 0 when the field is null; a field that was missing from the list was
        // inserted at 0, so it is found there.
        int selectedIndex = 0;
        for( int fieldIndex = 0; fieldIndex < usedFields.size(); fieldIndex++ ) {
            if( usedFields.get( fieldIndex ).equals( field ) ) {
                selectedIndex = fieldIndex;
                break;
            }
        }
        fieldSelector.setSelectedIndex( selectedIndex );
        // A sum without a second field takes the one the selector shows.
        if( !isFirst && field == null && data.length > 0 ) {
            editedSum.setSecondField( data[selectedIndex] );
        }
        // The listener is registered after the preselection, so the initial index does not write
        // back into editedSum through it.
        fieldSelector.addSelectionListener( new ValueSelectField.SelectionListener() {

            // A new first field can change which operations are offered, so the current operation
            // is re-checked and the generated name refreshed.
            public void fieldSelected( FieldVO newVO ) {
                if( isFirst ) {
                    editedSum.setFirstField( newVO );
                    updateOperation( editedSum.getOperation() );
                } else {
                    editedSum.setSecondField( newVO );
                }
            }

            @Override
            public void selectionChanged( Object newVO )
            {
              fieldSelected( (FieldVO)newVO );
            }
        } );

        return fieldSelector;
    }

    /**
     * Shows the nth text field when the operation requires an nth value, otherwise the
     * second-field selector when it needs a second field, otherwise nothing. Switching from one
     * editor to the other clears the row first, and asking for the editor already shown returns at
     * once.
     */
    private void updateParameterRow() {
        if( editedSum.getOperation().isNthRequired() ) {
            if( nthRowShown ) {
                return;
            }
            if( secondRowShown ) {
                clearParameterRow();
            }
            parameterRow.add( createLabel( messages.getMsg( "SumDialog.Parameter.Number" ) ) ); //$NON-NLS-1$
            nthField = new TextField();
            // Starts from the sum's stored nth; the text is parsed back into the sum only when OK
            // is pressed.
            nthField.setText( Integer.toString( editedSum.getNth() ) );

            nthField.setWidth( fieldWidth );
            nthField.setStyleName( AdHocStyles.textFieldDefault.getName());
            nthField.setRenderId( "txtNth" );
            parameterRow.add( nthField );
            nthRowShown = true;
        } else if( editedSum.getOperation().isSecondFieldRequired() ) {
            if( secondRowShown ) {
                return;
            }
            if( nthRowShown ) {
                clearParameterRow();
            }
            parameterRow.add( createLabel( messages.getMsg( "SumDialog.Parameter.Field" ) ) ); //$NON-NLS-1$
            // Creating the selector may also assign a default second field to editedSum when the
            // sum had none.
            Component fieldSelector = createFieldSelector( false );
            fieldSelector.setRenderId( "cmbField2nd" );
            parameterRow.add( fieldSelector );
            secondRowShown = true;
        } else if( nthRowShown || secondRowShown ) {
            clearParameterRow();
        }
    }

    /**
     * Resets both flags even when the row was already empty, so the next updateParameterRow builds
     * its editor afresh.
     */
    private void clearParameterRow() {
        if( parameterRow.getComponentCount() > 0 ) {
            parameterRow.removeAll();
        }
        nthRowShown = false;
        secondRowShown = false;
    }

    /**
     * Handles the operation select and the auto-name box, the two controls that register this
     * dialog as their action listener.
     */
    @Override public void actionPerformed( ActionEvent e ) {
        if( e.getSource() instanceof SelectField ) {
            SelectField operationSelect = (SelectField)e.getSource();
            // Maps the chosen list item back to its operation; updateOperation then stores it and
            // refreshes the parts that depend on it.
            updateOperation( sumHelper.getOperation((SumOperationHelper.OperationItem)operationSelect.getSelectedItem()) );
        }
        if( e.getSource() == autoNameCheckBox ) {
            applyAutoName(autoNameCheckBox.isSelected());
            nameField.setEnabled( !autoNameCheckBox.isSelected() );
        }
    }

    /**
     * Syncs the check box to autoName and locks the name field while auto-naming is on. Turning it
     * on fills the field with a name generated to be unique among otherSums; turning it off keeps
     * the current text.
     */
    private void applyAutoName(boolean autoName) {
        if(autoName != autoNameCheckBox.isSelected())
            autoNameCheckBox.setSelected(autoName);
        nameField.setEnabled(!autoName);
        if(autoName) {
            nameField.setText(sumHelper.createName( editedSum, otherSums, useFieldNames));
        }
    }

    /**
     * Stores the operation and keeps the select, the parameter row and the generated name in step.
     * If the current first field does not offer the requested operation, the first offered item is
     * chosen instead and stored in editedSum.
     */
    private void updateOperation( SumVO.Operation operation ) {
        List<SumOperationHelper.OperationItem> operations = sumHelper.getOperationItems(editedSum.getFirstField(), showNameField);
        // The select's items are replaced only when the number of offered operations differs from
        // the number it holds. The cast relies on the model being a DefaultListModel, as created
        // by the no-argument SelectField constructor.
        if( operations.size() != operationSelect.getModel().size() ) {
            DefaultListModel operationList = (DefaultListModel)operationSelect.getModel();
            operationList.removeAll();
            for(SumOperationHelper.OperationItem op : operations) {
                operationList.add( op);
            }
        }
        SumOperationHelper.OperationItem operationType = sumHelper.getItem( operation );
        if( ! operations.contains( operationType ) ) {
            // Assumes at least one operation is offered; an empty list would throw here.
            operationType = operations.get( 0 );
            operation = sumHelper.getOperation(operationType);
        }
        editedSum.setOperation( operation );
        operationSelect.setSelectedItem( operationType );
        updateParameterRow();
        // The name is regenerated unless the auto-name box is both enabled and unchecked, so a
        // hand-typed name survives operation changes.
        if( autoNameCheckBox == null || autoNameCheckBox.isSelected() || !autoNameCheckBox.isEnabled() ) {
            nameField.setText( sumHelper.createName( editedSum, otherSums, useFieldNames  ) );
        }
    }
}

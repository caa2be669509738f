/*
 * Edits report document settings: title, author, comment, and four flags for date, time, page
 * number and record number. Each control sits with its label in its own Row inside one column.
 * setUserChoices shows or hides that Row depending on which keys the incoming DocumentVO contains,
 * then fills the controls. getUserChoices builds a new DocumentVO from the visible rows only, so a
 * setting absent from the incoming VO stays unset in the result. Until setUserChoices runs, every
 * row is visible.
 */
package com.inet.remote.gui.modules.adhoc.page;

import com.inet.adhoc.base.model.DocumentVO;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.page.PageType;
import com.inet.remote.gui.i18n.Msg;
import com.inet.remote.gui.style.AdHocStyles;

import java.util.Locale;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.CheckBox;
import nextapp.echo2.app.Column;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.Row;
import nextapp.echo2.app.TextArea;
import nextapp.echo2.app.TextField;
import nextapp.echo2.app.layout.RowLayoutData;
import nextapp.echo2.app.text.StringDocument;
import nextapp.echo2.app.text.TextComponent;

public class DocumentPage extends AbstractPage
{
    private TextField titleField;

    private TextField authorField;

    private TextArea commentArea;

    private CheckBox dateCheckBox;

    private CheckBox timeCheckBox;

    private CheckBox pageNumberCheckBox;

    private CheckBox recordNumberCheckBox;

    /**
     * This holds one Row per setting, in the order the constructor adds them, with 10 pixels of
     * spacing and insets.
     */
    private Column fieldColumn;

    public DocumentPage( Msg msg )
    {
        super( PageType.Document );
        titleField = new TextField();
        authorField = new TextField();
        // The comment area starts empty with a size of 20 columns by 6 rows.
        commentArea = new TextArea( new StringDocument(), "", 20, 6 );
        dateCheckBox = new CheckBox();
        timeCheckBox = new CheckBox();
        pageNumberCheckBox = new CheckBox();
        recordNumberCheckBox = new CheckBox();
        fieldColumn = new Column();

        titleField.setStyleName( AdHocStyles.textFieldDefault.getName() );
        authorField.setStyleName( AdHocStyles.textFieldDefault.getName() );
        commentArea.setStyleName( AdHocStyles.textAreaDefault.getName() );
        dateCheckBox.setStyleName( AdHocStyles.checkBox.getName() );
        timeCheckBox.setStyleName( AdHocStyles.checkBox.getName() );
        pageNumberCheckBox.setStyleName( AdHocStyles.checkBox.getName() );
        recordNumberCheckBox.setStyleName( AdHocStyles.checkBox.getName() );

        // Each label gets a trailing colon, and the order of these calls is the order on screen.
        addRow( createLabel( msg.getMsg( "document.title" ) + ":" ), titleField );
        addRow( createLabel( msg.getMsg( "document.autor" ) + ":" ), authorField );
        addRow( createLabel( msg.getMsg( "document.comment" ) + ":" ), commentArea );
        addRow( createLabel( msg.getMsg( "document.date" ) + ":" ), dateCheckBox );
        addRow( createLabel( msg.getMsg( "document.time" ) + ":" ), timeCheckBox );
        addRow( createLabel( msg.getMsg( "document.pagenumber" ) + ":" ), pageNumberCheckBox );
        addRow( createLabel( msg.getMsg( "document.recordnumber" ) + ":" ), recordNumberCheckBox );

        fieldColumn.setCellSpacing( new Extent( 10 ) );
        fieldColumn.setInsets( new Insets( 10 ) );
        add( fieldColumn );

    }

    private Label createLabel( String text )
    {
        Label label = new Label( text );
        label.setStyleName( AdHocStyles.labelOnPageBG.getName() );
        return label;
    }

    private void addRow( Label label, Component field )
    {
        // The Row created here becomes the parent of the field, and that parent is what the
        // visibility calls in getUserChoices and setUserChoices act on.
        Row row = new Row();
        row.setCellSpacing( new Extent( 20 ) );

        RowLayoutData layoutData = new RowLayoutData();
        layoutData.setWidth( new Extent( 200 ) );
        // Labels are a fixed 200 pixels wide and aligned to the top, so they line up with the
        // first line of the taller comment area.
        layoutData.setAlignment( Alignment.ALIGN_TOP );

        label.setLayoutData( layoutData );
        row.add( label );

        int width = 400;
        layoutData = new RowLayoutData();
        layoutData.setWidth( new Extent( width ) );
        layoutData.setAlignment( Alignment.ALIGN_LEFT );

        field.setLayoutData( layoutData );
        // Text fields and the text area also get their own width of 400 pixels so they fill the
        // cell; check boxes only get the layout width.
        if( field instanceof TextComponent )
            ( (TextComponent)field ).setWidth( new Extent( width ) );
        row.add( field );

        fieldColumn.add( row );
    }

    @Override
    public VO getUserChoices()
    {
        // The result starts empty, and each setting is copied in only when its row is shown.
        DocumentVO vo = new DocumentVO();

        // A hidden row means the incoming VO lacked that key, so its value is skipped rather than
        // written back as empty text or false.
        if( titleField.getParent().isVisible() )
            vo.setReportTitle( titleField.getText() );
        if( authorField.getParent().isVisible() )
            vo.setAuthor( authorField.getText() );
        if( commentArea.getParent().isVisible() )
            vo.setComment( commentArea.getText() );
        if( dateCheckBox.getParent().isVisible() )
            vo.setDate( dateCheckBox.isSelected() );
        if( timeCheckBox.getParent().isVisible() )
            vo.setTime( timeCheckBox.isSelected() );
        if( pageNumberCheckBox.getParent().isVisible() )
            vo.setPageNumber( pageNumberCheckBox.isSelected() );
        if( recordNumberCheckBox.getParent().isVisible() )
            vo.setRecordNumber( recordNumberCheckBox.isSelected() );

        return vo;
    }

    @Override
    public void setUserChoices( VO userData )
    {
        // This needs an active ApplicationInstance, whose locale picks the localized title and
        // comment.
        Locale loc = ApplicationInstance.getActive().getLocale();
        // userData must be a DocumentVO or null; null hides every row and resets every control.
        DocumentVO vo = (DocumentVO)userData;
        // Visibility is set on the parent Row, so the label and the control are hidden together.
        titleField.getParent().setVisible( vo != null ? vo.contains( "KEY_REPORT_TITLE" ) : false );
        authorField.getParent().setVisible( vo != null ? vo.contains( "KEY_AUTOR" ) : false );
        commentArea.getParent().setVisible( vo != null ? vo.contains( "KEY_COMMENT" ) : false );
        dateCheckBox.getParent().setVisible( vo != null ? vo.contains( "KEY_DATE" ) : false );
        timeCheckBox.getParent().setVisible( vo != null ? vo.contains( "KEY_TIME" ) : false );
        pageNumberCheckBox.getParent().setVisible( vo != null ? vo.contains( "KEY_PAGE_NUMBER" ) : false );
        recordNumberCheckBox.getParent().setVisible( vo != null ? vo.contains( "KEY_RECORD_NUMBER" ) : false );
        // The author is read without a locale, unlike the title and the comment.
        titleField.setText( vo == null ? "" : vo.getReportTitle( loc ) );
        authorField.setText( vo == null ? "" : vo.getAuthor() );
        commentArea.setText( vo == null ? "" : vo.getComment( loc ) );
        dateCheckBox.setSelected( vo != null && vo.getDate() );
        timeCheckBox.setSelected( vo != null && vo.getTime() );
        pageNumberCheckBox.setSelected( vo != null && vo.getPageNumber() );
        recordNumberCheckBox.setSelected( vo != null && vo.getRecordNumber() );
    }
}

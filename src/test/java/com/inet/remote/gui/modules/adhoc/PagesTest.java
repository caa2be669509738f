/*
 * Builds each wizard page of the ad hoc module directly, feeds it page data and user choices, and
 * then works its Echo2 components as a user would, to check what getUserChoices returns and what
 * the page shows. setUp activates a US application and creates a module without a request handler,
 * so the pages get all their data from the tests; tearDown clears the active application. The
 * static helpers find components depth first, build table cells before reading them, and fire
 * select fields and buttons. AdHocModuleTest reuses activate, all, first and labels.
 */
package com.inet.remote.gui.modules.adhoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.inet.adhoc.base.model.CrosstabProperties;
import com.inet.adhoc.base.model.CrosstabVO;
import com.inet.adhoc.base.model.DatasourceVO;
import com.inet.adhoc.base.model.DocumentVO;
import com.inet.adhoc.base.model.FieldVO;
import com.inet.adhoc.base.model.GroupVO;
import com.inet.adhoc.base.model.MailingLabelVO;
import com.inet.adhoc.base.model.SumPageDataVO;
import com.inet.adhoc.base.model.SumVO;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.model.VOList;
import com.inet.adhoc.base.model.filter.FilterVO;
import com.inet.adhoc.base.xml.XMLSerializableBoolean;
import com.inet.adhoc.io.IRequestHandlerFactory;
import com.inet.remote.gui.i18n.Msg;
import com.inet.remote.gui.modules.adhoc.components.DataTable;
import com.inet.remote.gui.modules.adhoc.components.SelectionList;
import com.inet.remote.gui.modules.adhoc.page.AbstractPage;
import com.inet.remote.gui.modules.adhoc.page.CrosstabPage;
import com.inet.remote.gui.modules.adhoc.page.DatasourcePage;
import com.inet.remote.gui.modules.adhoc.page.DocumentPage;
import com.inet.remote.gui.modules.adhoc.page.FilterPage;
import com.inet.remote.gui.modules.adhoc.page.GroupsPage;
import com.inet.remote.gui.modules.adhoc.page.MailingLabelPage;
import com.inet.remote.gui.modules.adhoc.page.SortMenuBar;
import com.inet.remote.gui.modules.adhoc.page.SummaryPage;

import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.Row;
import nextapp.echo2.app.SelectField;
import nextapp.echo2.app.Table;
import nextapp.echo2.app.TextField;
import nextapp.echo2.app.Window;

/**
 * The wizard pages, driven through their own Echo2 components as a user's clicks would.
 */
public class PagesTest
{
    /**
     * Fields on the short table names O and C; the tests below type a decimal into AMOUNT, a date
     * into DAY and text into NAME.
     */
    static final FieldVO AMOUNT = new FieldVO( "O", "AMOUNT", 6 ), DAY = new FieldVO( "O", "DAY", 9 ), NAME = new FieldVO( "C", "NAME", 11 );

    /**
     * English texts passed to every page constructor and used to look up expected labels.
     */
    public static final Msg msg = new Msg( Locale.ENGLISH, "com.inet.adhoc.base.i18n.LanguageResources", PagesTest.class.getClassLoader() );

    ApplicationInstance app;

    AdHocModule module;

    public static ApplicationInstance activate( Locale locale )
    {
        // An application whose init returns an empty window; pages are placed into it by the tests
        // or by AdHocModule.
        ApplicationInstance app = new ApplicationInstance()
        {
            @Override
            public Window init()
            {
                return new Window();
            }
        };
        app.setLocale( locale );
        // The application becomes active before doInit and stays active until tearDown or
        // AdHocModuleTest.deactivate clears it.
        ApplicationInstance.setActive( app );
        app.doInit();
        return app;
    }

    @Before
    public void setUp()
    {
        app = activate( Locale.US );
        // the pages get their data from the tests: a module without a handler, whatever other tests left
        IRequestHandlerFactory factory = IRequestHandlerFactory.getStaticInstance();
        // The previous factory is restored right after the module is built, so tests that run
        // later still find it.
        IRequestHandlerFactory.setStaticInstance( null );
        module = new AdHocModule();
        IRequestHandlerFactory.setStaticInstance( factory );
    }

    @After
    public void tearDown()
    {
        ApplicationInstance.setActive( null );
    }

    /** All components of the type under root, depth first. */
    public static <T> List<T> all( Component root, Class<T> type )
    {
        List<T> result = new ArrayList<>();
        // The root itself comes first when it matches, then each child's subtree in order, which
        // gives a depth-first pre-order list.
        if( type.isInstance( root ) )
        {
            result.add( type.cast( root ) );
        }
        for( Component child : root.getComponents() )
        {
            result.addAll( all( child, type ) );
        }
        return result;
    }

    public static <T> T first( Component root, Class<T> type )
    {
        // get(0) throws IndexOutOfBoundsException when nothing under root has the type.
        return all( root, type ).get( 0 );
    }

    static Component cell( Table table, int column, int row )
    {
        // Validating first makes the cell components reflect the table's current model.
        table.validate();
        return table.getCellComponent( column, row );
    }

    /** Clicks the button of the first shortcut action of an entry of the page's column list. */
    static void shortcut( Component page, int row )
    {
        ((Button)cell( first( first( page, SelectionList.class ), Table.class ), 1, row )).doAction();
    }

    static void choose( SelectField select, int index )
    {
        // Setting the index changes only the selection; processInput delivers the action as the
        // client would, so the page's listeners react.
        select.setSelectedIndex( index );
        select.processInput( SelectField.INPUT_ACTION, null );
    }

    static List<String> labels( Component root )
    {
        // Returns the texts of all labels in depth-first order, so tests can compare whole
        // sequences.
        return all( root, Label.class ).stream().map( Label::getText ).collect( Collectors.toList() );
    }

    @SafeVarargs
    static <T extends VO> VOList<T> list( T... items )
    {
        // Arrays.asList returns a fixed-size list; copying it into an ArrayList lets tests add
        // items, as crosstabPageTakesAtMostNineColumns does through getVOList.
        return new VOList<T>( new ArrayList<T>( Arrays.asList( items ) ) );
    }

    @Test
    public void datasourcePageSortsByNameAndReportsTheChosenRow()
    {
        DatasourcePage page = new DatasourcePage( msg );
        page.setPageData( list( new DatasourceVO( "beta", "b" ), new DatasourceVO( "Alpha", "a" ), new DatasourceVO( "gamma", "g" ) ) );
        Table table = first( page, Table.class );
        table.validate();
        // Rows come sorted by name, and each row shows its name and then its second value, so the
        // labels alternate.
        assertEquals( Arrays.asList( "Alpha", "a", "beta", "b", "gamma", "g" ), labels( table ) );
        List<Object> fired = new ArrayList<>();
        page.addPropertyChangeListener( e -> fired.add( e.getNewValue() ) );
        // After sorting, row 1 is beta and not the first item given.
        table.getSelectionModel().setSelectedIndex( 1, true );
        table.processInput( Table.INPUT_ACTION, null );
        assertEquals( Arrays.asList( new DatasourceVO( "beta", "b" ) ), fired );

        // Choosing an entry that is in the list fires nothing, which the final count of two events
        // confirms.
        page.setUserChoices( new DatasourceVO( "gamma", "g" ) );
        assertEquals( new DatasourceVO( "gamma", "g" ), page.getUserChoices() );
        // a choice no longer in the list is cleared, and the page announces no choice
        page.setUserChoices( new DatasourceVO( "gone", "x" ) );
        assertNull( page.getUserChoices() );
        // The null event for a vanished choice is queued and arrives only once the application's
        // queued tasks run.
        app.processQueuedTasks();
        assertEquals( 2, fired.size() );
        assertNull( fired.get( 1 ) );
    }

    @Test
    public void filterPageMarksAndDropsInvalidRows()
    {
        FilterPage page = new FilterPage( msg, module );
        page.setModule( module );
        page.setPageData( list( AMOUNT, DAY, NAME ) );
        // Each shortcut adds one filter row for its field, in field order.
        for( int row = 0; row < 3; row++ )
        {
            shortcut( page, row );
        }
        DataTable table = first( page, DataTable.class );
        TextField amount = first( cell( table, 2, 0 ), TextField.class ), day = first( cell( table, 2, 1 ), TextField.class );
        first( cell( table, 2, 2 ), TextField.class ).setText( "x" );
        // Under the US locale "1,5" is not a valid number and "no date" is not a date, so both
        // fields turn the invalid color.
        amount.setText( "1,5" );
        day.setText( "no date" );
        assertEquals( FilterPage.INVALID_COLOR, amount.getBackground() );
        assertEquals( FilterPage.INVALID_COLOR, day.getBackground() );
        // getUserChoices leaves out both invalid rows, so only the name condition reaches the
        // formula.
        assertEquals( "(({C.NAME} = \"x\"))", ((FilterVO)page.getUserChoices()).toFormulaString() );
        assertEquals( 3, table.getModel().getRowCount() ); // kept on screen for correction

        amount.setText( "1.5" );
        // Today's date in the US short format is valid, so now all three rows count.
        day.setText( DateFormat.getDateInstance( DateFormat.SHORT, Locale.US ).format( new Date() ) );
        assertEquals( 3, ((FilterVO)page.getUserChoices()).getSize() );
    }

    @Test
    public void groupsPageInReadyReportModeOffersOnlyTheColumnOfEachGroup()
    {
        GroupsPage page = new GroupsPage( msg, module );
        page.setModule( module );
        // The flag is set before data and choices, so the page is built in ready report mode.
        page.setProperty( AbstractPage.KEY_READY_REPORT, new XMLSerializableBoolean( true ) );
        page.setPageData( list( AMOUNT, DAY ) );
        page.setUserChoices( list( new GroupVO( NAME ) ) );
        assertTrue( all( page, SelectionList.class ).isEmpty() );
        assertTrue( labels( page ).contains( msg.getMsg( "Groups.Columns.Restricted" ) ) );
        DataTable table = first( page, DataTable.class );
        assertTrue( cell( table, 3, 0 ) instanceof SortMenuBar ); // the sort order, no move buttons
        // the report's own column stays first in the drop down, then the page data
        SelectField column = (SelectField)cell( table, 1, 0 );
        // Three entries: NAME, the report's own group column, at index 0, followed by AMOUNT and
        // DAY, so index 2 picks DAY.
        assertEquals( 3, column.getModel().size() );
        assertEquals( 0, column.getSelectedIndex() );
        choose( column, 2 );
        assertEquals( DAY, ((GroupVO)((VOList<?>)page.getUserChoices()).getVOList().get( 0 )).getField() );

        // Clearing the flag takes effect only when data and choices are set again, which rebuilds
        // the page.
        page.setProperty( AbstractPage.KEY_READY_REPORT, new XMLSerializableBoolean( false ) );
        page.setPageData( list( AMOUNT, DAY ) );
        page.setUserChoices( page.getUserChoices() );
        assertEquals( 1, all( page, SelectionList.class ).size() );
        assertTrue( cell( table, 3, 0 ) instanceof Row ); // move buttons
    }

    @Test
    public void summaryPageAddsUniquelyNamedSumsAndRemovesThem()
    {
        SummaryPage page = new SummaryPage( msg, module );
        page.setModule( module );
        page.setPageData( new SumPageDataVO( Arrays.asList( AMOUNT, NAME ) ) );
        page.setUserChoices( null );
        // Row 0 twice, then row 1: the second sum of AMOUNT gets " #2" appended to stay unique,
        // and NAME gets a count.
        shortcut( page, 0 );
        shortcut( page, 0 );
        shortcut( page, 1 );
        assertEquals( Arrays.asList( "Sum of O.AMOUNT", "Sum of O.AMOUNT #2", "Count of C.NAME" ), sumNames( page ) );
        DataTable table = first( page, DataTable.class );
        ((Button)cell( table, 2, 0 )).doAction();
        // Removing the first sum does not renumber the second one, which keeps its "#2".
        assertEquals( Arrays.asList( "Sum of O.AMOUNT #2", "Count of C.NAME" ), sumNames( page ) );

        // a ready report offers no columns and no remove buttons
        page.setProperty( AbstractPage.KEY_READY_REPORT, new XMLSerializableBoolean( true ) );
        // As on the groups page, data and choices must be set again before the flag shows.
        page.setPageData( new SumPageDataVO( Arrays.asList( AMOUNT, NAME ) ) );
        page.setUserChoices( page.getUserChoices() );
        assertTrue( all( page, SelectionList.class ).isEmpty() );
        assertFalse( cell( table, 2, 0 ) instanceof Button );
    }

    static List<String> sumNames( AbstractPage page )
    {
        return ((VOList<?>)page.getUserChoices()).getVOList().stream().map( s -> ((SumVO)s).getName() ).collect( Collectors.toList() );
    }

    @Test
    public void crosstabPageTakesAtMostNineColumns()
    {
        CrosstabPage page = new CrosstabPage( msg, module );
        page.setModule( module );
        VOList<FieldVO> fields = list();
        // Ten fields, one more than the page accepts.
        for( int i = 0; i < 10; i++ )
        {
            fields.getVOList().add( new FieldVO( "C", "F" + i, 11 ) );
        }
        page.setPageData( fields );
        page.setUserChoices( null );
        for( int i = 0; i < 10; i++ )
        {
            shortcut( page, i );
        }
        // The tenth shortcut is refused, and the heading switches to its maximum text.
        assertEquals( 9, ((CrosstabVO)page.getUserChoices()).getColumns().size() );
        assertTrue( labels( page ).contains( "Columns (maximum reached)" ) );
        ((Button)cell( first( page, DataTable.class ), 4, 8 )).doAction();
        // Removing one column through the button in column 4 of row 8 frees a place and restores
        // the plain heading.
        assertEquals( 8, ((CrosstabVO)page.getUserChoices()).getColumns().size() );
        assertFalse( labels( page ).contains( "Columns (maximum reached)" ) );
    }

    @Test
    public void crosstabPageShowsTheSavedOptions()
    {
        CrosstabPage page = new CrosstabPage( msg, module );
        page.setModule( module );
        CrosstabVO saved = new CrosstabVO();
        // The constructor takes columns first and rows second, as the asserts below read them
        // back.
        saved.setCrosstabProperties( CrosstabProperties.SUPPRESS_TOTALS, new CrosstabProperties( false, true ) );
        page.setUserChoices( saved );
        CrosstabProperties totals = ((CrosstabVO)page.getUserChoices()).getCrosstabProperties( CrosstabProperties.SUPPRESS_TOTALS );
        assertFalse( totals.isColumns() );
        assertTrue( totals.isRows() );
    }

    @Test
    public void mailingLabelPageConvertsUnitsAndBuildsTheCustomLabel()
    {
        MailingLabelPage page = new MailingLabelPage( msg );
        SelectionList labels = first( page, SelectionList.class );
        SelectField unit = first( page, SelectField.class );
        TextField width = first( page, TextField.class );
        DecimalFormat format = new DecimalFormat( "#0.00" );
        assertEquals( 0, unit.getSelectedIndex() ); // inch in the US
        labels.setSelectedIndex( 1 ); // Avery 5160, 3780 twips wide
        // 3780 twips / 1440 twips per inch = 2.625 inches; the fields of a predefined label cannot
        // be edited.
        assertEquals( format.format( 2.625 ), width.getText() );
        assertFalse( width.isEnabled() );
        choose( unit, 2 );
        // Unit index 2 converts at 25.4 per inch, giving 3780 × 25.4 / 1440 millimetres shown with
        // two decimals.
        assertEquals( format.format( 3780 * 25.4 / 1440 ), width.getText() );

        // typed values of the custom label are converted to the new unit
        labels.setSelectedIndex( 0 );
        assertTrue( width.isEnabled() );
        // 254 typed in millimetres becomes 254 / 25.4 = 10 inches after switching to unit 0, and
        // it is stored as 10 × 1440 = 14400 twips.
        width.setText( "254" );
        choose( unit, 0 );
        assertEquals( format.format( 10 ), width.getText() );
        MailingLabelVO label = (MailingLabelVO)page.getUserChoices();
        assertEquals( "mailingLabels.custom", label.getName() );
        assertEquals( 14400, label.getWidth() );
        assertEquals( 0, label.getUnit() );

        // a predefined label comes back as a copy; the one all sessions share keeps its unit
        labels.setSelectedIndex( 1 );
        assertEquals( 0, ((MailingLabelVO)page.getUserChoices()).getUnit() );
        // The shared entry keeps its own unit even though the copy returned above was set to the
        // page's unit 0.
        assertEquals( 1, MailingLabelVO.MAILIG_LABELS[1].getUnit() );
    }

    @Test
    public void documentPageShowsAndReturnsOnlyTheRowsOfTheVO()
    {
        DocumentPage page = new DocumentPage( msg );
        DocumentVO vo = new DocumentVO();
        vo.setReportTitle( "Sales" );
        vo.setDate( true );
        page.setUserChoices( vo );
        // Only the title and date rows are visible, because those are the only values set in the
        // VO.
        assertEquals( 2, all( page, Row.class ).stream().filter( Component::isVisible ).count() );
        // The first text field is the title's.
        first( page, TextField.class ).setText( "Revenue" );
        DocumentVO choices = (DocumentVO)page.getUserChoices();
        assertEquals( "Revenue", choices.getReportTitle( Locale.ENGLISH ) );
        assertTrue( choices.getDate() );
        for( String key : Arrays.asList( DocumentVO.KEY_AUTOR, DocumentVO.KEY_COMMENT, DocumentVO.KEY_TIME, DocumentVO.KEY_PAGE_NUMBER,
                                         DocumentVO.KEY_RECORD_NUMBER ) )
        {
            assertFalse( key, choices.contains( key ) );
        }
        // Without a VO, every row is hidden.
        page.setUserChoices( null );
        assertEquals( 0, all( page, Row.class ).stream().filter( Component::isVisible ).count() );
    }
}

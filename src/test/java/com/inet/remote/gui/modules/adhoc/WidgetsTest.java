/*
 * Creates the sum dialog, the sort menu bar and the chart type selector under an English Echo2
 * application activated by PagesTest, and drives each through its child components, found by type
 * or render id, much as clicks would. Dialogs are added to the default window's content, so the
 * message dialogs they open can be counted there. Each test gets a fresh active instance in setUp;
 * tearDown clears it so the thread does not carry it into later tests.
 */
package com.inet.remote.gui.modules.adhoc;

import static com.inet.remote.gui.modules.adhoc.PagesTest.AMOUNT;
import static com.inet.remote.gui.modules.adhoc.PagesTest.NAME;
import static com.inet.remote.gui.modules.adhoc.PagesTest.all;
import static com.inet.remote.gui.modules.adhoc.PagesTest.choose;
import static com.inet.remote.gui.modules.adhoc.PagesTest.first;
import static com.inet.remote.gui.modules.adhoc.PagesTest.msg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.inet.adhoc.base.model.ChartVO;
import com.inet.adhoc.base.model.ChartVO.ChartType;
import com.inet.adhoc.base.model.FieldVO;
import com.inet.adhoc.base.model.GroupVO.IntervalType;
import com.inet.adhoc.base.model.GroupVO.SortOrder;
import com.inet.adhoc.base.model.GroupVO.TimePeriod;
import com.inet.adhoc.base.model.SumVO;
import com.inet.adhoc.base.model.SumVO.Operation;
import com.inet.remote.gui.dialogs.MessageDialog;
import com.inet.remote.gui.modules.adhoc.components.SumFieldDialog;
import com.inet.remote.gui.modules.adhoc.page.ChartPage;
import com.inet.remote.gui.modules.adhoc.page.ChartTypeSelector;
import com.inet.remote.gui.modules.adhoc.page.SortMenuBar;
import com.inet.remote.gui.style.AdHocStyles;
import com.inet.remote.gui.style.DefaultStyle;

import echopointng.MenuButton;
import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.CheckBox;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.ContentPane;
import nextapp.echo2.app.SelectField;
import nextapp.echo2.app.TextField;

/**
 * The sum dialog, the sort menu and the chart type selector, driven through their components.
 */
public class WidgetsTest
{
    ApplicationInstance app;

    @Before
    public void setUp()
    {
        app = PagesTest.activate( Locale.ENGLISH );
    }

    @After
    public void tearDown()
    {
        ApplicationInstance.setActive( null );
    }

    /**
     * Finds the first component of the type with the render id; get() throws when there is none,
     * which fails the test.
     */
    static <T extends Component> T byId( Component root, Class<T> type, String renderId )
    {
        return all( root, type ).stream().filter( c -> renderId.equals( c.getRenderId() ) ).findFirst().get();
    }

    /**
     * The dialog edits sum, choosing among AMOUNT and NAME, while other makes a second sum the
     * dialog knows about.
     */
    SumFieldDialog dialog( SumVO sum, SumVO other )
    {
        SumFieldDialog dialog = new SumFieldDialog( sum, msg, Locale.ENGLISH, Arrays.asList( AMOUNT, NAME ), Arrays.asList( sum, other ), false, true );
        app.getDefaultWindow().getContent().add( dialog );
        return dialog;
    }

    @Test
    public void sumDialogRefusesANonNumberForNthAndAnEmptyName()
    {
        SumVO sum = new SumVO( AMOUNT, Locale.ENGLISH, false );
        sum.setOperation( Operation.NthLargest );
        sum.setName( "Top" );
        SumFieldDialog dialog = dialog( sum, new SumVO( AMOUNT, Locale.ENGLISH, false ) );
        ContentPane content = app.getDefaultWindow().getContent();
        TextField nth = byId( dialog, TextField.class, "txtNth" ), name = first( dialog, TextField.class );
        Button ok = byId( dialog, Button.class, "btnOK" );
        // A non-number for the nth value turns the field red and opens one message dialog, and OK
        // does not replace the result.
        nth.setText( "two" );
        ok.doAction();
        assertEquals( DefaultStyle.INVALID_COLOR, nth.getBackground() );
        assertEquals( 1, all( content, MessageDialog.class ).size() );
        nth.setText( "2" );
        // A name of only blanks counts as empty and is refused in the same way, a second message
        // dialog is opened, and the result is still the sum that was passed in.
        name.setText( " " );
        ok.doAction();
        assertEquals( DefaultStyle.INVALID_COLOR, name.getBackground() );
        assertEquals( 2, all( content, MessageDialog.class ).size() );
        assertSame( sum, dialog.getResult() );

        // Once both fields are valid, OK produces a new result carrying the name and nth, while
        // the passed-in sum keeps its old name.
        name.setText( "Top 2" );
        ok.doAction();
        assertEquals( "Top 2", dialog.getResult().getName() );
        assertEquals( 2, dialog.getResult().getNth() );
        assertEquals( "Top", sum.getName() ); // the caller's sum is not changed
    }

    @Test
    public void sumDialogNamesAutomatically()
    {
        SumVO sum = new SumVO( AMOUNT, Locale.ENGLISH, false );
        SumFieldDialog dialog = dialog( sum, new SumVO( NAME, Locale.ENGLISH, false ) );
        // Choosing an operation regenerates the name from the operation and the field, here
        // "Maximum of O.AMOUNT".
        choose( byId( dialog, SelectField.class, "sumOperation" ), Operation.Maximum.ordinal() );
        assertEquals( "Maximum of O.AMOUNT", first( dialog, TextField.class ).getText() );
        byId( dialog, Button.class, "btnOK" ).doAction();
        assertEquals( Operation.Maximum, dialog.getResult().getOperation() );
        assertEquals( "Maximum of O.AMOUNT", dialog.getResult().getName() );
    }

    @Test
    public void sumDialogKnowsGeneratedNamesWithParenthesesAndTakesTheShownWeight()
    {
        FieldVO price = new FieldVO( "O", "PRICE(EUR)", 6 );
        SumVO sum = new SumVO( price, Locale.ENGLISH, false );
        sum.setName( "Sum of O.PRICE(EUR)" );
        SumFieldDialog dialog = new SumFieldDialog( sum, msg, Locale.ENGLISH, Arrays.asList( price, NAME ), Arrays.asList( sum ), false, true );
        app.getDefaultWindow().getContent().add( dialog );
        // The check box starts selected because the existing name has the generated form, even
        // though the field name contains parentheses.
        assertTrue( first( dialog, CheckBox.class ).isSelected() );
        // the weight selector shows the only number field, and OK takes it
        choose( byId( dialog, SelectField.class, "sumOperation" ), Operation.WeightedAverage.ordinal() );
        byId( dialog, Button.class, "btnOK" ).doAction();
        assertEquals( price, dialog.getResult().getSecondField() );
    }

    /**
     * Collects the KEY_VALUE of each menu item whose icon is the selected icon, in menu order.
     */
    static List<Object> marked( SortMenuBar bar )
    {
        return Arrays.stream( first( bar, MenuButton.class ).getMenuItems() ).filter( i -> i.getIcon() == SortMenuBar.selectedIcon )
                        .map( i -> i.getAttribute( "KEY_VALUE" ) ).collect( Collectors.toList() );
    }

    @Test
    public void sortMenuBarMarksTheCurrentValues()
    {
        // With false, the menu holds only Ascending and Descending.
        SortMenuBar sort = new SortMenuBar( e -> {}, SortOrder.Ascending, false, msg );
        assertEquals( 2, first( sort, MenuButton.class ).getMenuItems().length ); // no Original
        assertEquals( Arrays.asList( SortOrder.Ascending ), marked( sort ) );
        sort.setSortOrder( SortOrder.Descending );
        assertEquals( Arrays.asList( SortOrder.Descending ), marked( sort ) );
        // The menu button's image follows the order, and Descending shows the down icon.
        assertSame( SortMenuBar.sortDownIcon, first( sort, MenuButton.class ).getSubmenuImage() );

        // a time offers the periods from Second on; period and interval are marked independently
        SortMenuBar period = new SortMenuBar( e -> {}, TimePeriod.Minute, IntervalType.End, msg, 10, "Row0" );
        List<Object> values = Arrays.stream( first( period, MenuButton.class ).getMenuItems() ).map( i -> i.getAttribute( "KEY_VALUE" ) )
                        .collect( Collectors.toList() );
        assertEquals( Arrays.asList( TimePeriod.Second, TimePeriod.Minute, TimePeriod.Hour, IntervalType.Start, IntervalType.End ), values );
        // Changing the period moves only the period mark; the End interval stays marked.
        period.setTimePeriod( TimePeriod.Hour );
        assertEquals( Arrays.asList( TimePeriod.Hour, IntervalType.End ), marked( period ) );
    }

    @Test
    public void chartTypeSelectorSelectsTheClickedTypeAndHighlightsOnlyIt()
    {
        ChartPage page = new ChartPage( msg );
        ChartTypeSelector selector = first( page, ChartTypeSelector.class );
        // A one-element array, so the lambda can count the change events.
        int[] changes = { 0 };
        selector.addChangeListener( e -> changes[0]++ );
        // The page has no choices until its check box is set, and then it defaults to a flat bar
        // chart.
        assertNull( page.getUserChoices() );
        first( page, CheckBox.class ).setSelected( true );
        assertEquals( new ChartVO( ChartType.Bar_2D, false ), page.getUserChoices() );

        // Render ids join the type and the flag, for example "LineMarkertrue" for Line_Marker with
        // true.
        Button line = byId( selector, Button.class, "LineMarkertrue" );
        line.doAction();
        assertEquals( 1, changes[0] );
        assertEquals( new ChartVO( ChartType.Line_Marker, true ), page.getUserChoices() );
        assertEquals( AdHocStyles.buttonChartSelectSelected.getName(), line.getStyleName() );
        assertEquals( AdHocStyles.buttonChartSelect.getName(), byId( selector, Button.class, "Bar2Dfalse" ).getStyleName() );

        // Selecting in code moves the highlight but fires no change event, so the count stays at
        // 1.
        selector.selectChart( ChartType.Pie_3D, false );
        assertEquals( ChartType.Pie_3D, selector.getSelected().getChartType() );
        assertEquals( AdHocStyles.buttonChartSelectSelected.getName(), byId( selector, Button.class, "Pie3Dfalse" ).getStyleName() );
        assertEquals( AdHocStyles.buttonChartSelect.getName(), line.getStyleName() );
        assertEquals( 1, changes[0] );
    }
}

package com.inet.remote.gui.modules.adhoc.page;

import com.inet.adhoc.base.model.GroupVO.IntervalType;
import com.inet.adhoc.base.model.GroupVO.SortOrder;
import com.inet.adhoc.base.model.GroupVO.TimePeriod;
import com.inet.remote.gui.i18n.Msg;
import com.inet.remote.gui.style.AdHocStyles;
import com.inet.remote.gui.modules.adhoc.AdHocIcons;

import java.util.Arrays;
import java.util.List;

import echopointng.MenuBar;
import echopointng.MenuButton;
import echopointng.MenuItem;
import echopointng.Separator;

import nextapp.echo2.app.Alignment;
import nextapp.echo2.app.Border;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.ResourceImageReference;
import nextapp.echo2.app.event.ActionListener;

/**
 * A {@link MenuBar} to switch the sort order or the time period/interval type.
 */
public class SortMenuBar extends MenuBar
{

    /**
     * The sort icon.
     */
    public final static ResourceImageReference sortIcon = AdHocIcons.getIcon( "Sort.png" );

    /**
     * The no sort icon.
     */
    public final static ResourceImageReference sortOriginalIcon = AdHocIcons.getIcon( "SortOriginal.png" );

    /**
     * The disabled no sort icon.
     */
    public final static ResourceImageReference sortOriginalDisabledIcon = AdHocIcons.getIcon( "SortOriginal_disabled.png" );

    /**
     * The sort up icon.
     */
    public final static ResourceImageReference sortUpIcon = AdHocIcons.getIcon( "SortUp.png" );

    /**
     * The disabled sort up icon.
     */
    public final static ResourceImageReference sortUpDisabledIcon = AdHocIcons.getIcon( "SortUp_disabled.png" );

    /**
     * The sort down icon.
     */
    public final static ResourceImageReference sortDownIcon = AdHocIcons.getIcon( "SortDown.png" );

    /**
     * The disabled sort down icon.
     */
    public final static ResourceImageReference sortDownDisabledIcon = AdHocIcons.getIcon( "SortDown_disabled.png" );

    /**
     * The sub menu icon.
     */
    public final static ResourceImageReference submenuIcon = AdHocIcons.getIcon( "Submenu.png" );

    /**
     * The checked menu item icon.
     */
    public final static ResourceImageReference selectedIcon = AdHocIcons.getIcon( "Selected.png" );

    /**
     * The empty menu item icon.
     */
    public final static ResourceImageReference emptyIcon = AdHocIcons.getIcon( "empty.png" );

    /**
     * The interval icon.
     */
    public final static ResourceImageReference intervalIcon = AdHocIcons.getIcon( "Interval.png" );

    /**
     * The disabled interval icon.
     */
    public final static ResourceImageReference intervalDisabledIcon = AdHocIcons.getIcon( "Interval_disabled.png" );

    private ActionListener listener;

    private SortOrder sortOrder;

    private TimePeriod timePeriod;

    private IntervalType intervalType;

    /**
     * Defaults to true and only matters in sort mode.
     */
    private boolean includeOriginal = true;

    private MenuButton menuButton;

    private final Msg msg;

    private int valueType;

    /**
     * Create a new MenuBar for the different sort orders.
     * 
     * @param listener the listener to receive action events if a menu item is selected.
     * @param sortOrder the initial sort order.
     * @param includeOriginal if the {@link SortOrder#Original} is in the sort order options.
     * @param msg the language.
     */
    public SortMenuBar( ActionListener listener, SortOrder sortOrder, boolean includeOriginal, Msg msg )
    {
        this.listener = listener;
        this.sortOrder = sortOrder;
        this.includeOriginal = includeOriginal;
        this.msg = msg;
        // initMenu() reads sortOrder, includeOriginal, timePeriod, intervalType and valueType, so all
        // fields must be assigned before it runs.
        initMenu();
    }

    /**
     * Create a new MenuBar for a time period.
     * 
     * @param listener the listener to receive action events if a menu item is selected.
     * @param timePeriod the initial time period.
     * @param intervalType the initial interval type.
     * @param msg the language.
     * @param valueType the type of the value that is grouped.
     * @param calculationResult not used.
     */
    public SortMenuBar( ActionListener listener, TimePeriod timePeriod, IntervalType intervalType, Msg msg, int valueType, String calculationResult )
    {
        this.listener = listener;
        this.timePeriod = timePeriod;
        this.intervalType = intervalType;
        this.msg = msg;
        this.valueType = valueType;
        initMenu();
    }

    private void initMenu()
    {
        // A 16 by 16 bar with no insets or margins keeps the menu an icon-sized control inside a
        // table cell.
        setInsets( new Insets( 0 ) );
        setOutsets( new Insets( 0 ) );
        setHeight( new Extent( 16 ) );
        setWidth( new Extent( 16 ) );
        setIconTextMargin( new Extent( 0 ) );
        setRolloverEnabled( false );
        setStyleName( AdHocStyles.buttonInTable.getName() ); 

        menuButton = new MenuButton();
        menuButton.setSubmenuImageAlignment( Alignment.LEFT );
        menuButton.setIconTextMargin( new Extent( 0 ) );
        menuButton.setInsets( new Insets( 0 ) );
        menuButton.setOutsets( new Insets( 0 ) );
        // The menu opens on click rather than on hover.
        menuButton.setClickToOpen( true );
        menuButton.setBorder( new Border( 0, null, 0 ) );
        menuButton.setRolloverBorder( new Border( 0, null, 0 ) );
        menuButton.setRolloverEnabled( false );
        menuButton.setMenuAlwaysOnTop( true );

        menuButton.setToolTipText( isSortMode() ? msg.getMsg( "Sorting" ) : msg.getMsg( "TimePeriod" ) );

        menuButton.setStyleName( AdHocStyles.buttonInTable.getName() );

        // This needs menuButton, so it must come after the button is created and before items are
        // added.
        updateSubmenuIcon();

        if( isSortMode() )
        {
            for( SortOrder order : SortOrder.values() )
            {
                if( !includeOriginal && order == SortOrder.Original )
                {
                    continue;
                }
                MenuItem menuItem = createMenuItem( order.getI18nKey(), order, sortOrder == order );
                menuButton.add( menuItem );
            }
        }
        else
        {
            for( TimePeriod period : TimePeriod.values() )
            {
                // for value type 10 only periods from Second on are offered
                if( valueType == 10 && period.ordinal() < TimePeriod.Second.ordinal() )
                {
                    continue;
                }
                MenuItem menuItem = createMenuItem( period.getI18nKey(), period, timePeriod == period );
                menuButton.add( menuItem );
            }
            // A separator divides the time periods from the interval types.
            menuButton.add( new Separator() );
            for( IntervalType type : IntervalType.values() )
            {
                MenuItem menuItem = createMenuItem( type.getI18nKey(), type, intervalType == type );
                menuButton.add( menuItem );
            }
        }
        add( menuButton );
    }

    /**
     * Check if this is a sort menu and not the menu for time periods.
     * 
     * @return true if this is a sort menu.
     */
    boolean isSortMode()
    {
        // The time period constructor leaves sortOrder null, so it selects the time period menu.
        // Passing null to the sort constructor, or later to setSortOrder, also makes this false.
        return sortOrder != null;
    }

    /**
     * Enables or disables the bar and updates the sub menu icon.
     * 
     * @param newValue, true to enable the bar and false to disable it
     */
    @Override
    public void setEnabled( boolean newValue )
    {
        super.setEnabled( newValue );
        // The icon depends on the enabled state, so it is refreshed after every change.
        updateSubmenuIcon();
    }

    private void updateSubmenuIcon()
    {
        boolean enabled = isEnabled();
        if( isSortMode() )
        {
            if( enabled )
            {
                // Ascending and Descending have their own arrows, and every other order, including
                // Original, shows the no sort icon. The disabled branch mirrors the same mapping.
                menuButton.setSubmenuImage( sortOrder == SortOrder.Ascending ? sortUpIcon
                                : sortOrder == SortOrder.Descending ? sortDownIcon : sortOriginalIcon );
            }
            else
            {
                menuButton.setSubmenuImage( sortOrder == SortOrder.Ascending ? sortUpDisabledIcon
                                : sortOrder == SortOrder.Descending ? sortDownDisabledIcon : sortOriginalDisabledIcon );
            }
        }
        else
        {
            // In time period mode the icon depends only on the enabled state, not on the period or
            // interval type.
            if( enabled )
            {
                menuButton.setSubmenuImage( intervalIcon );
            }
            else
            {
                menuButton.setSubmenuImage( intervalDisabledIcon );
            }
        }
    }

    /**
     * Set the sort order to mark this in the menu.
     * 
     * @param sortOrder the sort order to set.
     */
    public void setSortOrder( SortOrder sortOrder )
    {
        this.sortOrder = sortOrder;
        List<MenuItem> menuItems = Arrays.asList( menuButton.getMenuItems() );
        for( MenuItem menuItem : menuItems )
        {
            Object value = menuItem.getAttribute( "KEY_VALUE" );
            if( value instanceof SortOrder )
            {
                // Items are matched by the enum stored under "KEY_VALUE". Checks of the other enum
                // types are left as they are, so period and interval marks stay independent within
                // one menu.
                menuItem.setIcon( value == sortOrder ? selectedIcon : emptyIcon );
            }
        }
        // Only the sort icon depends on the current value, so setTimePeriod and setIntervalType do
        // not refresh it.
        updateSubmenuIcon();
    }

    /**
     * Set the time period to mark this in the menu.
     * 
     * @param timePeriod the time period to set.
     */
    public void setTimePeriod( TimePeriod timePeriod )
    {
        this.timePeriod = timePeriod;
        List<MenuItem> menuItems = Arrays.asList( menuButton.getMenuItems() );
        for( MenuItem menuItem : menuItems )
        {
            Object value = menuItem.getAttribute( "KEY_VALUE" );
            if( value instanceof TimePeriod )
            {
                menuItem.setIcon( value == timePeriod ? selectedIcon : emptyIcon );
            }
        }
    }

    /**
     * Set the interval type to mark this in the menu.
     * 
     * @param intervalType the interval type to set.
     */
    public void setIntervalType( IntervalType intervalType )
    {
        this.intervalType = intervalType;
        List<MenuItem> menuItems = Arrays.asList( menuButton.getMenuItems() );
        for( MenuItem menuItem : menuItems )
        {
            Object value = menuItem.getAttribute( "KEY_VALUE" );
            if( value instanceof IntervalType )
            {
                menuItem.setIcon( value == intervalType ? selectedIcon : emptyIcon );
            }
        }
    }

    private MenuItem createMenuItem( String i18nKey, Enum<?> action, boolean selected )
    {
        MenuItem menuItem = new MenuItem( msg.getMsg( i18nKey ) );
        menuItem.addActionListener( listener );
        // The listener receives the constant's name as the action command. The enum itself is kept
        // under "KEY_VALUE" for the setters to match against.
        menuItem.setActionCommand( action.name() );
        menuItem.setAttribute( "KEY_VALUE", action );
        menuItem.setIcon( selected ? selectedIcon : emptyIcon );
        menuItem.setStyleName( AdHocStyles.defaultDropDown.getName() );
        return menuItem;
    }
}

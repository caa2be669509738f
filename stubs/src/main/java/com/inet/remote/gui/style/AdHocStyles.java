// Stand-in for the report server's remote GUI framework: the style names of the ad hoc wizard and a
// plain style sheet that gives each name a style for the component class it is used on.
package com.inet.remote.gui.style;

import com.inet.remote.gui.echo2.GroupField;

import echopointng.DropDown;
import echopointng.Menu;
import echopointng.MenuItem;
import nextapp.echo2.app.Border;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.CheckBox;
import nextapp.echo2.app.Color;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.FillImageBorder;
import nextapp.echo2.app.Font;
import nextapp.echo2.app.Grid;
import nextapp.echo2.app.Insets;
import nextapp.echo2.app.Label;
import nextapp.echo2.app.MutableStyle;
import nextapp.echo2.app.MutableStyleSheet;
import nextapp.echo2.app.SelectField;
import nextapp.echo2.app.SplitPane;
import nextapp.echo2.app.StyleSheet;
import nextapp.echo2.app.Table;
import nextapp.echo2.app.TextArea;
import nextapp.echo2.app.TextField;
import nextapp.echo2.app.WindowPane;

/** Each constant is a style: its name, the component class it is registered for and its properties (name, value, ...). */
public enum AdHocStyles
{
    buttonAddColumn( Button.class, "border", V.NONE, "insets", new Insets( 2 ), "rolloverEnabled", true, "rolloverBorder", V.LINE ),
    buttonChartSelect( "adhoc.chartpage.selectButton", Button.class, "border", V.border( 2, DefaultStyle.BACKGROUND_COLOR ), "insets", new Insets( 2 ),
                    "rolloverEnabled", true, "rolloverBorder", V.border( 2, V.ROLLOVER ) ),
    buttonChartSelectSelected( "adhoc.chartpage.selectButtonSelected", Button.class, "border", V.border( 2, V.ACCENT ), "background", V.SELECTION,
                    "insets", new Insets( 2 ) ),
    buttonInTable( Button.class, "border", V.NONE, "insets", new Insets( 0 ), "rolloverEnabled", true, "rolloverBackground", V.ROLLOVER ),
    // a disabled button as a header cell
    buttonInTableHeader( Button.class, "font", V.BOLD, "background", V.HEADER, "border", V.LINE, "insets", new Insets( 4, 2 ),
                    "disabledFont", V.BOLD, "disabledForeground", Color.BLACK, "disabledBackground", V.HEADER, "disabledBorder", V.LINE ),
    buttonSmall( Button.class, "font", V.PLAIN, "background", V.BUTTON, "border", new Border( 1, V.GREY, Border.STYLE_OUTSET ),
                    "insets", new Insets( 10, 3 ), "rolloverEnabled", true, "rolloverBackground", V.ROLLOVER, "pressedEnabled", true,
                    "pressedBorder", new Border( 1, V.GREY, Border.STYLE_INSET ), "disabledForeground", V.GREY ),
    checkBox( CheckBox.class, "font", V.PLAIN ),
    defaultDropDown( MenuItem.class, "font", V.PLAIN, "background", Color.WHITE, "insets", new Insets( 4, 2 ), "rolloverEnabled", true,
                    "rolloverBackground", V.SELECTION, "menuBackground", Color.WHITE, "menuBorder", V.LINE ),
    defaultDropDownButton( Menu.class, "font", V.PLAIN, "background", Color.WHITE, "border", V.LINE, "insets", new Insets( 4, 1 ),
                    "rolloverEnabled", true, "rolloverBackground", V.ROLLOVER, "menuBackground", Color.WHITE, "menuBorder", V.LINE ),
    defaultSelect( SelectField.class, "font", V.PLAIN, "background", Color.WHITE, "border", V.LINE ),
    dropDownChartSelect( DropDown.class, "targetBorder", V.border( 2, DefaultStyle.BACKGROUND_COLOR ), "popUpBackground", Color.WHITE,
                    "popUpBorder", V.LINE, "popUpInsets", new Insets( 4 ) ),
    dropDownChartSelectActive( DropDown.class, "targetBorder", V.border( 2, V.ACCENT ), "targetBackground", V.SELECTION,
                    "popUpBackground", Color.WHITE, "popUpBorder", V.LINE, "popUpInsets", new Insets( 4 ) ),
    exportGroup( GroupField.class, "border", V.LINE, "insets", new Insets( 6 ), "cellSpacing", new Extent( 4 ) ),
    gridTableWrapper( Grid.class, "border", V.LINE, "background", Color.WHITE ),
    gridTableWrapperDisabled( Grid.class, "border", V.border( 1, V.LIGHT_GREY ), "background", DefaultStyle.BACKGROUND_COLOR ),
    labelHint( Label.class, "font", V.ITALIC, "foreground", V.GREY ),
    labelOnPageBG( Label.class, "font", V.PLAIN, "foreground", V.TEXT ),
    labelOnPageBGBold( Label.class, "font", V.BOLD, "foreground", V.TEXT ),
    splitDefault( SplitPane.class, "separatorColor", V.LIGHT_GREY, "separatorWidth", new Extent( 5 ), "separatorHeight", new Extent( 5 ) ),
    tableChartCrossTab( Table.class, "font", V.PLAIN, "width", V.FULL, "insets", new Insets( 2 ), "selectionBackground", V.SELECTION ),
    tableList( Table.class, "font", V.PLAIN, "width", V.FULL, "background", Color.WHITE, "border", V.LINE, "insets", new Insets( 4, 2 ),
                    "selectionBackground", V.SELECTION, "rolloverEnabled", true, "rolloverBackground", V.ROLLOVER ),
    tableRollover( Table.class, "font", V.PLAIN, "width", V.FULL, "background", Color.WHITE, "border", V.LINE, "insets", new Insets( 4, 2 ),
                    "selectionBackground", V.SELECTION, "rolloverEnabled", true, "rolloverBackground", V.ROLLOVER ),
    textAreaDefault( TextArea.class, "font", V.PLAIN, "background", Color.WHITE, "border", V.LINE, "disabledBackground", DefaultStyle.BACKGROUND_COLOR ),
    textFieldDefault( TextField.class, "font", V.PLAIN, "background", Color.WHITE, "border", V.LINE, "disabledBackground", DefaultStyle.BACKGROUND_COLOR ),
    windowDialog( WindowPane.class, "font", V.PLAIN, "background", DefaultStyle.BACKGROUND_COLOR, "insets", new Insets( 8 ),
                    "border", new FillImageBorder( V.ACCENT, new Insets( 2 ), new Insets( 2 ) ), "titleBackground", V.ACCENT,
                    "titleForeground", Color.WHITE, "titleFont", V.BOLD, "titleInsets", new Insets( 6, 3 ) ),
    // label styles the wizard names by string
    plain( Label.class, "font", V.PLAIN ),
    bold( Label.class, "font", V.BOLD );

    private final String styleName;

    private final Class<? extends Component> type;

    private final Object[] properties;

    private AdHocStyles( Class<? extends Component> type, Object... properties )
    {
        this( null, type, properties );
    }

    private AdHocStyles( String styleName, Class<? extends Component> type, Object... properties )
    {
        this.styleName = styleName == null ? name() : styleName;
        this.type = type;
        this.properties = properties;
    }

    /** Returns the name to pass to Component.setStyleName. */
    public String getName()
    {
        return styleName;
    }

    /** Returns a style sheet with every style of this enum. */
    public static StyleSheet getStyleSheet()
    {
        MutableStyleSheet sheet = new MutableStyleSheet();
        for( AdHocStyles s : values() )
        {
            MutableStyle style = new MutableStyle();
            for( int i = 0; i < s.properties.length; i += 2 )
            {
                style.setProperty( (String)s.properties[i], s.properties[i + 1] );
            }
            sheet.addStyle( s.type, s.styleName, style );
        }
        return sheet;
    }

    /** Shared values (a nested class, because enum constants cannot use the enum's own static fields). */
    private static class V
    {
        static final Color TEXT = new Color( 0x222222 ), GREY = new Color( 0x777777 ), LIGHT_GREY = new Color( 0xC8CED6 ),
                        ACCENT = new Color( 0x4A6A94 ), SELECTION = new Color( 0xC5D9F1 ), ROLLOVER = new Color( 0xE3ECF7 ),
                        HEADER = new Color( 0xDDE3EA ), BUTTON = new Color( 0xE8EAED );

        static final Font PLAIN = new Font( Font.ARIAL, Font.PLAIN, new Extent( 12 ) ), BOLD = new Font( Font.ARIAL, Font.BOLD, new Extent( 12 ) ),
                        ITALIC = new Font( Font.ARIAL, Font.ITALIC, new Extent( 12 ) );

        static final Border NONE = new Border( 0, null, Border.STYLE_NONE ), LINE = border( 1, new Color( 0x999999 ) );

        static final Extent FULL = new Extent( 100, Extent.PERCENT );

        static Border border( int size, Color color )
        {
            return new Border( size, color, Border.STYLE_SOLID );
        }
    }
}

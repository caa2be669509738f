// Stand-in for the report server's remote GUI framework: the colours shared by its styles.
package com.inet.remote.gui.style;

import nextapp.echo2.app.Color;

public class DefaultStyle
{
    /** Background of an input whose value is invalid. */
    public static final Color INVALID_COLOR = new Color( 0xFFB3B3 );

    /** Background of pages and dialogs. */
    public static final Color BACKGROUND_COLOR = new Color( 0xF2F4F7 );
}

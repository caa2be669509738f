// Stand-in for the report viewer's description of a prompt (report parameter) the user must answer.
package com.inet.viewer;

import java.util.Vector;

public class PromptData
{
    private final String name;
    private final int type;
    private final Vector<Object> defaultValues;

    /**
     * @param type the value type of the engine (9 date, 10 time, 15 date-time, as PromptDialogService reads it)
     * @param defaultValues values or PromptValues to choose from, may be empty
     */
    public PromptData( String name, int type, Vector<Object> defaultValues )
    {
        this.name = name;
        this.type = type;
        this.defaultValues = defaultValues != null ? defaultValues : new Vector<>();
    }

    public String getName()
    {
        return name;
    }

    public int getType()
    {
        return type;
    }

    public Vector<Object> getDefaultValues()
    {
        return defaultValues;
    }
}

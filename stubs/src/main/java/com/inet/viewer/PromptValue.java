// Stand-in for the report viewer's prompt value with a description.
package com.inet.viewer;

public class PromptValue
{
    private final Object value;
    private final String description;

    public PromptValue( Object value, String description )
    {
        this.value = value;
        this.description = description;
    }

    public Object getValue()
    {
        return value;
    }

    public String getDescription()
    {
        return description;
    }
}

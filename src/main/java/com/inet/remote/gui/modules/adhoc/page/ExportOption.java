package com.inet.remote.gui.modules.adhoc.page;

/**
 * One choice of an export option: the property key or value it stands for and the label shown.
 * Equal by key, so a freshly made default option selects the listed one.
 */
public class ExportOption
{
    private final String key;

    private final String label;

    public ExportOption( String key, String label )
    {
        this.key = key;
        this.label = label;
    }

    public String getKey()
    {
        return key;
    }

    @Override
    public String toString()
    {
        return label;
    }

    @Override
    public boolean equals( Object obj )
    {
        return obj instanceof ExportOption && java.util.Objects.equals( key, ((ExportOption)obj).key );
    }

    @Override
    public int hashCode()
    {
        return java.util.Objects.hashCode( key );
    }
}

package com.inet.adhoc.base.model;

/**
 * A table, view or stored procedure of a data source.
 */
public class TableSourceVO extends VO
{
    private static final long serialVersionUID = 1L;

    public static final int   TYPE_TABLE       = 0, TYPE_VIEW = 1, TYPE_PROCEDURE = 2;

    private String            catalog, schema, name, alias;

    private int               type;

    private TableSourceVO()
    {
    }

    /**
     * @param catalog the catalog or null
     * @param schema the schema or null
     * @param name the real name in the database
     * @param alias the name in the report, unique in a data source
     * @param type 0 table, 1 view, 2 stored procedure
     */
    public TableSourceVO( String catalog, String schema, String name, String alias, int type )
    {
        this.catalog = catalog;
        this.schema = schema;
        this.name = name;
        this.alias = alias;
        this.type = type;
    }

    public String getCatalog()
    {
        return catalog;
    }

    public String getSchema()
    {
        return schema;
    }

    /**
     * @return the real name the SQL needs
     */
    public String getName()
    {
        return name;
    }

    public String getAlias()
    {
        return alias;
    }

    /**
     * @return 0 table, 1 view, 2 stored procedure
     */
    public int getType()
    {
        return type;
    }

    @Override
    public String toString()
    {
        return alias;
    }
}

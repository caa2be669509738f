package com.inet.adhoc.base.model;

/**
 * An entry of the Datasource page: a data source of the host (kind: its JDBC driver class) or a stored
 * report definition (kind: one of the constants).
 */
public class DatasourceVO extends VO
{
    private static final long  serialVersionUID = 1L;

    public static final String DATA_VIEW        = "Data View", READY_REPORT = "Ready Report", SAVED_REPORT = "Saved Report",
                    UPLOADED_REPORT = "Uploaded Report";

    private String             name, driver;

    private DatasourceVO()
    {
    }

    /**
     * @param name the name
     * @param driver the JDBC driver class or the kind of stored report
     */
    public DatasourceVO( String name, String driver )
    {
        this.name = name;
        this.driver = driver;
    }

    public String getName()
    {
        return name;
    }

    public String getDriver()
    {
        return driver;
    }
}

package com.inet.adhoc.base.model;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import com.inet.adhoc.base.page.PageType;

/**
 * The whole definition of one report: the chosen Datasource page entry, the user choices per page, the
 * data-view and ready-report flags and custom data. Stores keep it as XML (XMLUtils).
 */
public class ReportVO extends VO
{
    private static final long  serialVersionUID = 1L;

    private DatasourceVO       datasource;

    private Map<PageType, VO>  choices          = new LinkedHashMap<>();

    private boolean            dataView, readyReport;

    private Properties         customData       = new Properties();

    /**
     * @return a deep copy
     */
    public ReportVO copy()
    {
        return (ReportVO)deepCopy();
    }

    /**
     * @return the chosen entry of the Datasource page or null
     */
    public DatasourceVO getDatasource()
    {
        return datasource;
    }

    public void setDatasource( DatasourceVO datasource )
    {
        this.datasource = datasource;
    }

    /**
     * @param page the page
     * @return what SetUserChoices gave for the page, or null
     */
    public VO getUserChoices( PageType page )
    {
        return choices.get( page );
    }

    /**
     * @param page the page
     * @param choices the user choices, null removes them
     */
    public void setUserChoices( PageType page, VO choices )
    {
        if( choices == null )
        {
            this.choices.remove( page );
        }
        else
        {
            this.choices.put( page, choices );
        }
    }

    public boolean isDataView()
    {
        return dataView;
    }

    public void setDataView( boolean dataView )
    {
        this.dataView = dataView;
    }

    public boolean isReadyReport()
    {
        return readyReport;
    }

    public void setReadyReport( boolean readyReport )
    {
        this.readyReport = readyReport;
    }

    /**
     * @return the custom data saved with the report, never null
     */
    public Properties getCustomData()
    {
        return customData;
    }
}

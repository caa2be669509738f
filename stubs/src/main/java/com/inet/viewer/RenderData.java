// Stand-in for the report viewer's source of rendered report data.
package com.inet.viewer;

import java.util.Properties;

public interface RenderData
{
    /** Renders with the export properties; the number of export chunks (0: one per page). */
    int getExportChunkCount( Properties props ) throws ViewerException;

    int getPageCount() throws ViewerException;

    /** The bytes of a page or chunk (1-based), null past the last one. */
    byte[] getPageData( int page ) throws ViewerException;

    /** Renders again with fresh data and returns that page. */
    byte[] refreshPageData( int page ) throws ViewerException;

    String getReportTitle();

    boolean isPageLimitExceeded();

    void setPromptOnRefresh( boolean promptOnRefresh );
}

/*
 * Caches what the viewer reads from a rendering on the ad hoc request handler. getExportChunkCount
 * and refreshPageData render through the communicator and store the page count, chunk count, title
 * and page limit flag from the answer. Page bytes are fetched from the handler on each call, which
 * serves them from its own last rendering. The export properties of the last call are kept so a
 * refresh can render with them again.
 */
package com.inet.adhoc.viewer;

import com.inet.adhoc.base.xml.XMLSerializable;
import com.inet.adhoc.base.xml.XMLSerializableBoolean;
import com.inet.adhoc.base.xml.XMLSerializableInt;
import com.inet.adhoc.base.xml.XMLSerializableString;
import com.inet.viewer.RenderData;
import com.inet.viewer.ViewerException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

/**
 * The rendered ad hoc report of a request handler, as the viewer reads it.
 */
public class AdHocRenderData implements RenderData
{
    /**
     * Compared against the export format after it is lowercased.
     */
    private static final List<String> IMAGE_FORMATS = Arrays.asList( "jpg", "png", "bmp", "gif" );

    private final AdHocRenderDataCommunicatorImpl communicator;

    /**
     * Copy of the last export properties, reused on refresh.
     */
    private Properties props = new Properties();

    /**
     * Volatile, so the getters, which are not synchronized, see the values written by the
     * synchronized render.
     */
    private volatile int pageCount, chunkCount;

    private volatile String title;

    private volatile boolean pageLimit, promptOnRefresh;

    public AdHocRenderData( AdHocRenderDataCommunicatorImpl communicator )
    {
        this.communicator = communicator;
    }

    /**
     * Renders with the properties.
     * @return 1 for document formats (the chunk is the whole file), 0 for image formats (one chunk per page)
     */
    @Override
    public synchronized int getExportChunkCount( Properties props ) throws ViewerException
    {
        // Cloned, so later changes the caller makes to its properties don't change what a refresh
        // sends.
        this.props = (Properties)props.clone();
        render( this.props );
        // A missing export_fmt counts as pdf. For example, "PNG" gives 0 whatever chunkCount is.
        return IMAGE_FORMATS.contains( props.getProperty( "export_fmt", "pdf" ).toLowerCase() ) ? 0 : chunkCount;
    }

    private void render( Properties p ) throws ViewerException
    {
        HashMap<String, XMLSerializable> answer = communicator.render( p );
        // The casts expect a successful answer; a prompt answer never gets here because the
        // communicator throws on it.
        pageCount = ( (XMLSerializableInt)answer.get( AdHocRenderDataCommunicatorImpl.KEY_PAGE_COUNT ) ).getValue();
        chunkCount = ( (XMLSerializableInt)answer.get( AdHocRenderDataCommunicatorImpl.KEY_CHUNK_COUNT ) ).getValue();
        XMLSerializable t = answer.get( AdHocRenderDataCommunicatorImpl.KEY_TITLE );
        // The title is null when the answer has no string title.
        title = t instanceof XMLSerializableString ? ( (XMLSerializableString)t ).getValue() : null;
        pageLimit = ( (XMLSerializableBoolean)answer.get( AdHocRenderDataCommunicatorImpl.KEY_PAGE_LIMIT ) ).getValue();
    }

    @Override
    public int getPageCount()
    {
        return pageCount;
    }

    @Override
    public byte[] getPageData( int page ) throws ViewerException
    {
        // The page number is sent as the chunk number.
        return communicator.getPage( page );
    }

    /** Renders again with the last properties, without the prompt values when prompting on refresh. */
    @Override
    public synchronized byte[] refreshPageData( int page ) throws ViewerException
    {
        // Cloned, so removing prompt keys leaves the stored properties with their prompt values.
        Properties p = (Properties)props.clone();
        if( promptOnRefresh )
        {
            // Drops every key starting with "prompt", so those values are not sent with this
            // render.
            p.keySet().removeIf( k -> k.toString().startsWith( "prompt" ) );
        }
        render( p );
        // Reads the page from the rendering that has just finished.
        return getPageData( page );
    }

    @Override
    public String getReportTitle()
    {
        return title;
    }

    @Override
    public boolean isPageLimitExceeded()
    {
        return pageLimit;
    }

    @Override
    public void setPromptOnRefresh( boolean promptOnRefresh )
    {
        this.promptOnRefresh = promptOnRefresh;
    }
}

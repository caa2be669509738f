package com.inet.adhoc.server.cache;

import com.inet.adhoc.base.AHBaseUtils;
import com.inet.adhoc.base.model.ReportVO;
import com.inet.adhoc.base.xml.XMLUtils;
import com.inet.adhoc.server.ISessionData;
import com.inet.adhoc.server.cache.intf.IPermission;
import com.inet.adhoc.server.cache.intf.IStore;
import com.inet.adhoc.server.cache.intf.IUserStoreFactory;
import com.inet.adhoc.server.cache.intf.UploadCache;
import com.inet.adhoc.server.cache.webuser.IWebUserCache;
import com.inet.report.BaseUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Holds the layout store (data views and ready reports, its index read in the background), the user
 * store factory, the upload cache and the data-views flag. Handlers reach them through a CacheHandle.
 */
public class CacheManager
{
    private final IWebUserCache               webUserCache;

    private volatile IStore                   layoutStore;

    private volatile Map<String, ReportVO>    layouts = Collections.emptyMap();

    private volatile CountDownLatch           startup = new CountDownLatch( 0 );

    private volatile IUserStoreFactory        userStoreFactory;

    private volatile UploadCache              uploadCache;

    private volatile boolean                  dataViewsEnabled = true;

    private Thread                            loader;

    /**
     * @param webUserCache tells whose user store a session uses
     */
    public CacheManager( IWebUserCache webUserCache )
    {
        this.webUserCache = webUserCache;
    }

    /**
     * @param locale not kept: the handler has it
     * @param permission carried by the handle: the handler's wrapper checks it
     */
    public CacheHandle createHandle( ISessionData session, Locale locale, IPermission permission )
    {
        return new CacheHandle( webUserCache.getUser( session ), permission );
    }

    public IStore getLayoutStore()
    {
        return layoutStore;
    }

    /**
     * Sets the store and reads its index in the background.
     */
    public void setLayoutStore( IStore store )
    {
        layoutStore = store;
        restart();
    }

    /**
     * Removes the layout store.
     */
    public void clear()
    {
        setLayoutStore( null );
    }

    public void setUserStoreFactory( IUserStoreFactory factory )
    {
        userStoreFactory = factory;
    }

    public void setUploadCache( UploadCache cache )
    {
        uploadCache = cache;
    }

    public void setDataViewsEnabled( boolean enabled )
    {
        dataViewsEnabled = enabled;
    }

    /**
     * Stops reading the index.
     */
    public synchronized void shutDown()
    {
        if( loader != null )
        {
            loader.interrupt();
            loader = null;
        }
        startup.countDown();
    }

    /**
     * Reads the index of the layout store again.
     */
    public synchronized void restart()
    {
        shutDown();
        final IStore store = layoutStore;
        final CountDownLatch latch = new CountDownLatch( 1 );
        startup = latch;
        loader = new Thread( () -> {
            Map<String, ReportVO> map = new LinkedHashMap<>();
            try
            {
                for( String name : store != null ? store.getNames() : Collections.<String> emptyList() )
                {
                    if( Thread.currentThread().isInterrupted() )
                    {
                        return;
                    }
                    try
                    {
                        map.put( name, toReport( store.load( name ) ) );
                    }
                    catch( Exception ex )
                    {
                        BaseUtils.warning( "Ad hoc layout " + name + " not readable: " + ex );
                    }
                }
                if( layoutStore == store )
                {
                    layouts = map;
                }
            }
            finally
            {
                latch.countDown();
            }
        }, "AdHoc layout index" );
        loader.setDaemon( true );
        loader.start();
    }

    /**
     * @param data the XML of a report definition
     * @return the definition
     * @throws Exception if it is no report definition
     */
    public static ReportVO toReport( byte[] data ) throws Exception
    {
        Document doc = AHBaseUtils.getDocumentBuilderFactory().newDocumentBuilder().parse( new ByteArrayInputStream( data ) );
        Object report = XMLUtils.readValue( doc.getDocumentElement() );
        if( !(report instanceof ReportVO) )
        {
            throw new IllegalArgumentException( "No report definition: " + doc.getDocumentElement().getTagName() );
        }
        return (ReportVO)report;
    }

    /**
     * @param report a report definition
     * @return its XML
     */
    public static byte[] toBytes( ReportVO report )
    {
        Document doc = AHBaseUtils.createBlankDocument();
        doc.appendChild( report.getXMLElement( doc ) );
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AHBaseUtils.transform( doc, new StreamResult( out ) );
        return out.toByteArray();
    }

    /**
     * The view of one session on the cache; always reads the cache's current settings.
     */
    public class CacheHandle
    {
        private final String user;

        private final IPermission permission;

        /**
         * @param user whose store the session uses, can be null
         * @param permission the rights of the session's user, null for all
         */
        CacheHandle( String user, IPermission permission )
        {
            this.user = user;
            this.permission = permission;
        }

        public IPermission getPermission()
        {
            return permission;
        }

        /**
         * Blocks until the index of the layout store is read.
         */
        public void waitForStartup()
        {
            try
            {
                startup.await();
            }
            catch( InterruptedException ex )
            {
                Thread.currentThread().interrupt();
            }
        }

        /**
         * @return the data views and ready reports of the layout store by name
         */
        public Map<String, ReportVO> getLayouts()
        {
            return layouts;
        }

        /**
         * @return the store of the session's user, null if saving is off
         */
        public IStore getUserStore()
        {
            IUserStoreFactory factory = userStoreFactory;
            return factory != null && user != null ? factory.getUserStore( user ) : null;
        }

        /**
         * @return the upload cache, null if uploads are off
         */
        public UploadCache getUploadCache()
        {
            return uploadCache;
        }

        public boolean isDataViewsEnabled()
        {
            return dataViewsEnabled;
        }
    }
}

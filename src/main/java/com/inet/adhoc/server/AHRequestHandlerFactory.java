package com.inet.adhoc.server;

import com.inet.adhoc.base.model.PasswordData;
import com.inet.adhoc.io.IPathResolver;
import com.inet.adhoc.io.IRequestHandler;
import com.inet.adhoc.io.IRequestHandlerFactory;
import com.inet.adhoc.server.cache.CacheManager;
import com.inet.adhoc.server.cache.CacheManager.CacheHandle;
import com.inet.adhoc.server.cache.impl.hdstore.HDStore;
import com.inet.adhoc.server.cache.impl.permissions.DefaultPermissionsFactory;
import com.inet.adhoc.server.cache.impl.repostore.RepoStore;
import com.inet.adhoc.server.cache.impl.resourcestore.ResourceStore;
import com.inet.adhoc.server.cache.impl.upload.MemoryUploadCache;
import com.inet.adhoc.server.cache.impl.upload.TempFileUploadCache;
import com.inet.adhoc.server.cache.impl.userstore.FileUserStore;
import com.inet.adhoc.server.cache.impl.userstore.RepoUserStore;
import com.inet.adhoc.server.cache.intf.IPermission;
import com.inet.adhoc.server.cache.intf.IPermissionsFactory;
import com.inet.adhoc.server.cache.intf.IStore;
import com.inet.adhoc.server.cache.intf.IUserStoreFactory;
import com.inet.adhoc.server.cache.intf.UploadCache;
import com.inet.adhoc.server.cache.webuser.ServerWebUserCache;
import com.inet.adhoc.server.cache.webuser.WizardWebUserCache;
import com.inet.adhoc.server.io.RequestHandlerImpl;
import com.inet.adhoc.server.io.RequestHandlerWrapper;
import com.inet.annotations.InternalApi;
import com.inet.classloader.BaseLocator;
import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationChangeEvent;
import com.inet.config.ConfigurationChangeListener;
import com.inet.config.ConfigurationManager;
import com.inet.config.ConfigurationModificationEvent;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.fs.ResourceFile;
import com.inet.report.BaseUtils;
import com.inet.report.PropertiesChecker;
import com.inet.report.repository.Repository;
import com.inet.report.repository.RepositoryChangeListener;
import com.inet.report.repository.RepositoryManager;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map.Entry;
import java.util.WeakHashMap;

import javax.management.ServiceNotFoundException;

/**
 * This factory will generate RequestHandler instances and configure the settings for those.
 */
@InternalApi
public class AHRequestHandlerFactory extends IRequestHandlerFactory
{
    /** The cache manager for returning cache handles per handler. May be null when the service is disabled. */
    private CacheManager cache;
    /** The template source location type. */
    private int source = -1;
    /** The template location. */
    private String location;
    /** The repository path (only if is source is repo). */
    private String repoPath;
    /** The user store location. */
    private String userStoreDir;
    /** True when uploading is enabled. */
    private boolean uploadCacheActive;
    /** The upload cache. */
    private UploadCache uploadCache;
    /** True when the factory is created for the standalone wizard. */
    private final boolean standalone;
    /** The thread that is currently applying the configuration. */
    private Thread configThread;
    /** The path resolver to use for getting the real path based on a relative path. */
    private IPathResolver pathResolver = new DefaultPathResolver();
    /** The real path of the path resolver. */
    private String realPath = pathResolver.getRealPath("");
    /** The repository manager, may be null. */
    private Object repositoryManager;
    /** The repository change listener. */
    private Object repositoryListener;
    /** True data views are enabled. */
    private boolean dataViewsEnabled = true;
    /** The current permission factory. */
    private IPermissionsFactory permissionsFactory;
    /** The properties checker. */
    private PropertiesChecker propertiesChecker;
    /** Map holding a reference for each session. Access must be synchronized.*/
    private final WeakHashMap<RequestHandlerImpl, SessionHolder> sessions = new WeakHashMap<>();
    /** The current user store factory. */
    private IUserStoreFactory userStoreFactory;
    /** The current layout store. */
    private IStore layoutStore;
    /** True when password check is allowed. */
    private boolean passwordCheckEnabled = true;
    /** The configuration change listener. */
    private ConfigChangeListener configListener;

    /** True when the repository plugin is loaded */
    private static final boolean repoPluginLoaded =
        ServerPluginManager.getInstance().isPluginLoaded( "repository" );

    /**
     * Creates a factory.
     *
     * @param isWizard true when the factory is created for the standalone wizard
     */
    private AHRequestHandlerFactory( boolean isWizard )
    {
        // The wizard gets its own cache right away, so it never waits for the configuration and
        // ignores configuration changes.
        standalone = isWizard;
        if( standalone )
        {
            cache = new CacheManager( new WizardWebUserCache() );
            cache.setDataViewsEnabled( false );
            // Source type 0 ignores the given location and resolves the internal "templates"
            // directory itself.
            setDataSource( 0, "templates/", null );
            // "directory" matches neither "true" nor "repo", so this leaves the wizard without a
            // user store; uploads stay off.
            applySaveSettings( "directory", "wizardSessions", false, null );
            cache.setDataViewsEnabled( false );
            permissionsFactory = null;
        }
        else
        {
            // do not use null for permissions on web
            permissionsFactory = new DefaultPermissionsFactory();
            // The listener is registered before init() runs. A change that arrives meanwhile
            // starts an applier that joins this thread, so it is applied after the initial
            // configuration.
            configListener = new ConfigChangeListener();
            ConfigurationManager.getInstance().addConfigurationChangeListener( configListener );
            init();
        }
    }

    /**
     * Initialize the handler by applying the current configuration to the handler. Must not be called or executed more
     * than once.
     */
    private void init()
    {
        // Runs on the caller's thread but still records itself as configThread, so appliers
        // started by the listener wait for it.
        new ConfigApplier( ConfigurationManager.getInstance().getCurrent() ).run();
    }

    /**
     * (non-Javadoc)
     *
     * @see java.lang.Object#finalize()
     */
    @Override
    protected void finalize() throws Throwable
    {
        // Unregisters the listener so the configuration manager stops calling back into this
        // factory.
        if( configListener != null )
        {
            ConfigurationManager cm = ConfigurationManager.getInstance();
            if( cm != null )
            {
                cm.removeConfigurationChangeListener( configListener );
            }
        }
    }

    /**
     * Runs only while no cache exists. The cache is created first because the apply methods below
     * install stores only into a non-null cache.
     */
    private void applyConfiguration( Configuration currentConfig )
    {
        cache = new CacheManager( new ServerWebUserCache() );
        applySaveAndUploadConfig( currentConfig );
        applyDataLocationConfig( currentConfig );
        // dataViewsEnabled may have been set through setDataViewsEnabled before any cache existed.
        cache.setDataViewsEnabled( dataViewsEnabled );
        // Handlers created earlier still point to no cache or an older one; give them handles from
        // the new cache.
        refreshSessions();
    }

    /**
     * Gives every live handler a new cache handle built from the current cache and permissions
     * factory. Callers use this after either of them changes.
     */
    private void refreshSessions()
    {
        synchronized( sessions )
        {
            try
            {
                // Keys are weak, so handlers that are no longer referenced elsewhere drop out of
                // the map without explicit removal.
                Iterator<Entry<RequestHandlerImpl, SessionHolder>> iterator = sessions.entrySet().iterator();
                while( iterator.hasNext() )
                {
                    Entry<RequestHandlerImpl, SessionHolder> entry = iterator.next();
                    RequestHandlerImpl rh = entry.getKey();
                    SessionHolder holder = entry.getValue();
                    if( rh != null && holder != null )
                    {
                        if( cache == null )
                        {
                            rh.setCacheHandle( null );
                            continue;
                        }
                        // Each handler gets a fresh permission object from the factory, not a
                        // shared one.
                        IPermission permission = permissionsFactory != null ? permissionsFactory.getPermission() : null;
                        rh.setCacheHandle( cache.createHandle( holder.sessionData, holder.sessionData.getUserLocale(), permission ) );
                    }
                }
            }
            catch( Throwable t )
            {
                if( BaseUtils.isError() )
                {
                    BaseUtils.error( t );
                }
            }
        }
    }

    /**
     * Wraps the user store and the upload cache configuration.
     *
     * @param config the config
     */
    private void applySaveAndUploadConfig( Configuration config )
    {
        // This key has no default. A missing value takes the final else branch and removes the
        // user store.
        String saveEnabled = config.get( ConfigKey.ADHOC_SAVE_ENABLED.getKey() );
        boolean uploadEnabled = Boolean.parseBoolean( config.get( ConfigKey.ADHOC_UPLOAD_ENABLED.getKey(),
                                                            ConfigKey.ADHOC_UPLOAD_ENABLED.getDefault() ) );
        applySaveSettings( saveEnabled, config.get( ConfigKey.ADHOC_SAVE_DIRECTORY.getKey() ), uploadEnabled,
                           config.get( ConfigKey.ADHOC_UPLOAD_SIZELIMIT.getKey(),
                                       ConfigKey.ADHOC_UPLOAD_SIZELIMIT.getDefault() ) );
    }

    /**
     * An explicitly set user store factory overrides the configuration. Otherwise "true" means a
     * file store in saveDirectory, "repo" means the repository store (only with the repository
     * plugin), and anything else, including null, means none.
     */
    private void applySaveSettings( String saveEnabled, String saveDirectory, boolean uploadEnabled, String uploadLimit )
    {
        if( userStoreFactory != null )
        {
            if( cache != null )
            {
                cache.setUserStoreFactory( userStoreFactory );
            }
        }
        else if( "true".equalsIgnoreCase( saveEnabled ) )
        {
            if( saveDirectory != null )
            {
                // Applying the same directory again keeps the existing FileUserStore. A null
                // directory with "true" changes nothing.
                if( !saveDirectory.equals( userStoreDir ) )
                {
                    File saveDirectoryFile = new File( saveDirectory );
                    if( cache != null )
                    {
                        cache.setUserStoreFactory( new FileUserStore( saveDirectoryFile ) );
                    }
                    userStoreDir = saveDirectory;
                }
            }

        }
        else if( repoPluginLoaded && "repo".equalsIgnoreCase( saveEnabled ) )
        {
            if( cache != null )
            {
                cache.setUserStoreFactory( new RepoUserStore() );
            }
            userStoreDir = null;
        }
        else
        {
            if( cache != null )
            {
                cache.setUserStoreFactory( null );
            }
            userStoreDir = null;
        }
        if( uploadEnabled )
        {
            // The upload cache is built only when uploads switch on. Later applies only update its
            // size limit.
            if( !uploadCacheActive )
            {
                try
                {
                    // If the temp-file cache cannot be created, an in-memory cache takes its
                    // place.
                    uploadCache = new TempFileUploadCache();
                }
                catch( IllegalStateException ex )
                {
                    BaseUtils.error( "AHCache can not use the tempfile cache. Fallback to memory." );
                    uploadCache = new MemoryUploadCache();
                }
                if( cache != null )
                {
                    cache.setUploadCache( uploadCache );
                }
                uploadCacheActive = true;
            }
            // The limit is multiplied by 1024, so "100" gives setMaxSize(102400). A non-numeric
            // value throws NumberFormatException to the caller. Values of 2097152 or more overflow
            // int.
            int limit = uploadLimit != null ? Integer.parseInt( uploadLimit ) : 100;
            uploadCache.setMaxSize( limit * 1024 );
        }
        else if( uploadCacheActive )
        {
            if( cache != null )
            {
                cache.setUploadCache( null );
            }
            uploadCacheActive = false;
            uploadCache = null;
        }
    }

    private void applyDataLocationConfig( Configuration config )
    {
        // Source 3 marks a store set through setLayoutStorage. While it is present, the configured
        // data location is ignored.
        if( source == 3 && layoutStore != null )
        {
            if( cache != null )
            {
                cache.setLayoutStore( layoutStore );
            }
        }
        else
        {
            // A missing or non-numeric type falls back to 0, the internal templates directory.
            int dataSourceType = 0;
            String dataSourceTypeStr =
                config.get( ConfigKey.ADHOC_DATALOCATION_TYPE.getKey(), ConfigKey.ADHOC_DATALOCATION_TYPE.getDefault() );
            if( dataSourceTypeStr != null )
            {
                try
                {
                    dataSourceType = Integer.parseInt( dataSourceTypeStr );
                }
                catch( NumberFormatException ex )
                {
                    // ignore
                }

            }
            setDataSource( dataSourceType, config.get( ConfigKey.ADHOC_DATALOCATION_DIRECTORY.getKey() ),
                           config.get( ConfigKey.ADHOC_DATALOCATION_ROOT.getKey(),
                                       ConfigKey.ADHOC_DATALOCATION_ROOT.getDefault() ) );
        }
    }

    private void setDataSource( int source, String location, String path )
    {
        // Skips when nothing changed: same type (other than 1), and for type 2 the same repository
        // path. Type 1 always continues so the directory can be compared below.
        if( (this.source == source && this.source != 1)
            && (source != 2 || (repoPath != null ? repoPath.equals( path ) : path == null)) )
        {
            return;
        }
        ResourceFile templateDir = null;
        switch( source )
        {
            case 0 :
                // Prefers the server base directory. Only without one is the path resolver asked,
                // which makes updatePathResovler relevant.
                ResourceFile serverDirectory = BaseLocator.getBaseDirectory();
                if( serverDirectory != null )
                {
                    templateDir = serverDirectory.createChild( "templates" );
                    location = templateDir.getAbsolutePath();
                }
                else
                {
                    location =
                        pathResolver.getRealPath( "templates/" );
                }
                if( BaseUtils.isDebug() )
                {
                    BaseUtils.debug( "Internal dir: " + location );
                    BaseUtils.debug( "Internal by code: " + getClass().getProtectionDomain().getCodeSource().getLocation() );
                }
                // fall through to apply the internal directory
            case 1 :
                // An unchanged location returns here before this.source is updated, so the
                // previous source type stays recorded.
                if( this.location != null && this.location.equals( location ) )
                {
                    return;
                }
                this.location = location;
                if( cache != null )
                {
                    if( templateDir != null )
                    {
                        // A templates directory found through the base locator is read as
                        // resources; any other location is read from disk.
                        layoutStore = new ResourceStore( templateDir );
                        cache.setLayoutStore( layoutStore );
                    }
                    else
                    {
                        if( location != null )
                        {
                            File file = new File( location );
                            layoutStore = new HDStore( file );
                            cache.setLayoutStore( layoutStore );
                        }
                        else
                        {
                            // With no location at all, the cache is cleared instead of getting a
                            // store.
                            cache.clear();
                        }
                    }
                }
                // Leaving repository mode stops repository events from replacing the layout store.
                if( repositoryManager != null )
                {
                    ((RepositoryManager)repositoryManager).removeRepositoryChangeListener( (RepositoryChangeListener)repositoryListener );
                }
                break;
            case 2 :
                if( repoPluginLoaded )
                {
                    repositoryManager = RepositoryManager.getInstance();
                    // One listener instance is kept and reused across switches to repository mode.
                    if( repositoryListener == null )
                    {
                        repositoryListener = new RepoChangeListener();
                    }
                    ((RepositoryManager)repositoryManager).addRepositoryChangeListener( (RepositoryChangeListener)repositoryListener );
                    final Repository activeRepository = ((RepositoryManager)repositoryManager).getActiveRepository();
                    String newRepoLocation = null;
                    if( activeRepository != null )
                    {
                        // The repository location is only recorded; the store itself is built from
                        // the configured root path.
                        newRepoLocation = activeRepository.getLocation().toString();
                    }
                    if( ((newRepoLocation != null) ? newRepoLocation.equals( this.location ) : this.location == null)
                        && (repoPath != null ? repoPath.equals( path ) : path == null) && this.source == source )
                    {
                        // skip if no new values
                        return;
                    }
                    this.location = newRepoLocation;
                    repoPath = path;
                    if( cache != null )
                    {
                        // The layout store is built from the configured root path within the
                        // repository.
                        layoutStore = new RepoStore( path );
                        cache.setLayoutStore( layoutStore );
                    }
                }
                else
                {
                    // Without the repository plugin, the path is remembered but no store is
                    // installed. The cache keeps its previous layout store.
                    this.location = null;
                    repoPath = path;
                }
                break;
            default :
                break;
        }
        // Reached only after a store was applied. Every early return above keeps the old source,
        // so the next call compares against it.
        this.source = source;

    }

    /**
     * Gets the instance of this factory. This will return a wizard variant when isWizard is true.
     *
     * @param isWizard true when it is a standalone wizard
     * @param singleton if true, is a singleton
     * @return the instance of this class
     */
    public static IRequestHandlerFactory getInstance( boolean isWizard, boolean singleton )
    {
        // Non-singleton calls always build a new factory, including a new cache and, for web use,
        // a new configuration listener.
        if( !singleton )
        {
            return new AHRequestHandlerFactory( isWizard );
        }

        // Once a static instance exists, it is returned regardless of isWizard.
        IRequestHandlerFactory instance = IRequestHandlerFactory.getStaticInstance();
        if( instance == null )
        {
            instance = new AHRequestHandlerFactory( isWizard );
            IRequestHandlerFactory.setStaticInstance( instance );
        }
        return instance;
    }

    /**
     * (non-Javadoc)
     *
     * @see com.inet.adhoc.io.IRequestHandlerFactory#createRequestHandler(java.util.Locale)
     */
    @Override
    public IRequestHandler createRequestHandler( Locale locale ) throws ServiceNotFoundException
    {
        return createRequestHandler( locale, null );
    }


    /**
     * (non-Javadoc)
     *
     * @see com.inet.adhoc.io.IRequestHandlerFactory#createRequestHandler(java.util.Locale,
     *      com.inet.adhoc.base.model.PasswordData)
     */
    @Override
    public RequestHandlerImpl createRequestHandler( Locale locale, PasswordData passwords ) throws ServiceNotFoundException
    {
        // The builder is given the handler afterwards because the wrapper and the handler each
        // need the other.
        RequestHandlerBuilder builder = new RequestHandlerBuilder();
        ISessionData sessionData = new SessionData( passwords );
        sessionData.setUserLocale( locale );
        // The same permission object is passed to the cache handle and to the wrapper.
        IPermission permission = permissionsFactory != null ? permissionsFactory.getPermission() : null;
        // While the service is disabled, the handler has no cache handle.
        CacheHandle cacheHandle = cache != null ? cache.createHandle( sessionData, locale, permission ) : null;
        RequestHandlerWrapper wrapper = new RequestHandlerWrapper( builder, cacheHandle, permission );
        RequestHandlerImpl rh = new RequestHandlerImpl( wrapper, cacheHandle, locale, sessionData );
        builder.setRequestHandler( rh );
        synchronized( sessions )
        {
            // Registering the handler lets refreshSessions replace its cache handle later. The
            // weak key does not keep the handler alive.
            sessions.put( rh, new SessionHolder( sessionData ) );
        }
        // Read at creation time. Later calls to setPasswordCheckEnabled or setPropertiesChecker
        // affect only new handlers.
        rh.getModel().getCustomData().setProperty( "allowPasswordCheck", Boolean.toString( passwordCheckEnabled ) );
        rh.setPropertiesChecker( propertiesChecker );
        return rh;
    }

    /**
     * Null or empty lists give false; any key starting with "adhoc." gives true.
     */
    private boolean containsAdhocKey( List<String> changedKeys )
    {
        if( changedKeys != null && changedKeys.size() > 0 )
        {
            for( String key : changedKeys )
            {
                if( key.startsWith( "adhoc." ) )
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * (non-Javadoc)
     *
     * @see com.inet.adhoc.io.IRequestHandlerFactory#isServiceEnabled()
     */
    @Override
    public boolean isServiceEnabled()
    {
        return cache != null;
    }

    /**
     * A configuration change listener that will react on relevant changes in the configuration and
     * changes the behavior of the handler accordingly.
     */
    private class ConfigChangeListener implements ConfigurationChangeListener
    {

        /**
         * (non-Javadoc)
         *
         * @see com.inet.config.ConfigurationChangeListener#configurationChanged(com.inet.config.ConfigurationChangeEvent)
         */
        @Override
        public void configurationChanged( ConfigurationChangeEvent event )
        {
            // Only changes to the current configuration matter.
            if( event.isCurrentConfiguration() )
            {
                boolean considerEvents = false;
                // A type 2 event that is not a modification event, or that touches no "adhoc."
                // key, is ignored.
                if( event.getType() == 2 )
                {
                    if( event instanceof ConfigurationModificationEvent )
                    {
                        ConfigurationModificationEvent modificationEvent = (ConfigurationModificationEvent)event;
                        List<String> changedKeys = modificationEvent.getChangedKeys();
                        if( !containsAdhocKey( changedKeys ) )
                        {
                            return;
                        }
                        considerEvents = true;
                    }
                }
                if( event.getType() == 0 )
                {
                    considerEvents = true;
                }
                if( considerEvents )
                {
                    // Reads the configuration that changed, not the current one.
                    final Configuration currentConfig = ConfigurationManager.getInstance().get(
                            event.getChangedConfigurationScope(), event.getChangedConfigurationName() );
                    // Applying runs on its own thread so the notifying code is not blocked.
                    // ConfigApplier keeps the runs in order.
                    new Thread( new ConfigApplier( currentConfig ) ).start();
                }
            }
        }

    }

    /**
     * Applies the configuration in a new thread, but always only one at a time.
     */
    private class ConfigApplier implements Runnable
    {

        private final Configuration currentConfig;

        public ConfigApplier( Configuration currentConfig )
        {
            this.currentConfig = currentConfig;
        }

        @Override
        public void run()
        {
            // Each applier records itself as configThread and joins the one recorded before it.
            // Appliers therefore run one after another in the order they started.
            Thread oldThread = null;
            synchronized( AHRequestHandlerFactory.this )
            {
                oldThread = configThread;
                configThread = Thread.currentThread();
            }
            if( oldThread != null )
            {
                try
                {
                    oldThread.join();
                }
                catch( InterruptedException ex )
                {
                    // When interrupted while waiting, this configuration is dropped without being
                    // applied.
                    return;
                }
            }
            // The full apply, which creates the cache, happens only once. Later runs update only
            // the data location and, outside the wizard, save and upload settings.
            if( cache == null )
            {
                applyConfiguration( currentConfig );
            }
            else
            {
                applyDataLocationConfig( currentConfig );
                if( !standalone )
                {
                    applySaveAndUploadConfig( currentConfig );
                }
            }
            synchronized( AHRequestHandlerFactory.this )
            {
                // Cleared only if no later applier has replaced this thread, so that applier stays
                // visible to the next one.
                if( configThread == Thread.currentThread() )
                {
                    configThread = null;
                }
            }
        }
    }

    /**
     * Normalizes s1 and s2 and checks if they are identical.
     *
     * @param s1 string 1 or null.
     * @param s2 string 2 or null.
     * @return true if they are equal or both null, false otherwise.
     */
    private boolean isEqual( String s1, String s2 )
    {
        // A null s1 equals only a null s2. When s1 is non-null and s2 is null, normalize(s2) is
        // null and the result is false.
        if(s1 == null)
        {
            if(s2 == null)
            {
                return true;
            }
            return false;
        }
        return normalize(s1).equals(normalize(s2));
    }

    /**
     * Removes a trailing "\." or "/." and then a trailing "\" or "/" from the end of the string.
     *
     * @param path the input string
     * @return trimmed string or null
     */
    private String normalize( String path )
    {
        if(path == null)
        {
            return path;
        }
        // For example, "/srv/app/." and "/srv/app/" both become "/srv/app". Only one separator is
        // removed, so "/a//" becomes "/a/".
        if(path.endsWith("\\.") || path.endsWith("/."))
        {
            path = path.substring(0, path.length()-2);
        }
        if(path.endsWith("\\") || path.endsWith("/"))
        {
            path = path.substring(0, path.length()-1);
        }
        return path;
    }

    /**
     * (non-Javadoc)
     *
     * @see com.inet.adhoc.io.IRequestHandlerFactory#updatePathResovler(IPathResolver)
     */
    @Override
    public void updatePathResovler( IPathResolver resolver )
    {
        // A null resolver, or one that resolves to the same root, leaves everything unchanged.
        if( resolver == null || isEqual( realPath, resolver.getRealPath( "" ) ) )
        {
            return;
        }
        pathResolver = resolver;
        realPath = resolver.getRealPath( "" );
        // Only source type 0 depends on the resolver. Directory and repository locations come from
        // the configuration.
        if( source == 0 )
        {
            // Resetting the source and location defeats both early returns in setDataSource, so
            // the internal templates directory is resolved again with the new resolver.
            source = Integer.MIN_VALUE;
            String loc = location;
            location = null;
            setDataSource( 0, loc, null );
        }
    }

    /**
     * A default path resolver that checks if the given path is absolute and if not prepends the value of the
     * user.dir property.
     */
    private static class DefaultPathResolver implements IPathResolver
    {

        /**
         * (non-Javadoc)
         *
         * @see com.inet.adhoc.io.IPathResolver#getRealPath(java.lang.String)
         */
        @Override
        public String getRealPath( String path )
        {
            File file = new File( path );
            if( !file.isAbsolute() )
            {
                // For example, "templates/" with user.dir "/opt/srv" gives "/opt/srv/templates/".
                // The empty path used for realPath gives "/opt/srv/".
                return System.getProperty( "user.dir" ) + "/" + path;
            }
            return path;
        }

    }

    /**
     * Implement this method to shutdown your handler, all pending task will be aborted,
     * and all background task must be stopped as soon as possible.
     */
    @Override
    public void shutDown()
    {
        if( cache != null )
        {
            cache.shutDown();
        }
    }

    /**
     * Restarts the cache.
     */
    public void restart()
    {
        if( cache != null )
        {
            cache.restart();
        }
    }

    /**
     * Enables data view support.
     *
     * @param allow true to enable the data view support
     */
    public void setDataViewsEnabled( boolean allow )
    {
        // Kept so that a cache created later by applyConfiguration gets the same setting.
        dataViewsEnabled = allow;
        if( cache != null )
        {
            cache.setDataViewsEnabled( allow );
        }
    }

    /**
     * Set if the user can enable password or not.
     *
     * @param enable password check
     */
    public void setPasswordCheckEnabled( boolean enable )
    {
        // Only handlers created after this call see the new value.
        passwordCheckEnabled = enable;
    }

    /**
     * Blocks until the cache reports startup, using a throwaway handle that is not registered in
     * sessions. An interrupt during the initial 50 ms pause returns without waiting.
     */
    public void waitForCacheStartup()
    {
        if( cache != null )
        {
            try
            {
                Thread.sleep( 50 );
            }
            catch( InterruptedException ex )
            {
                return;
            }
            ISessionData sessionData = new SessionData();
            cache.createHandle( sessionData, Locale.getDefault(), null ).waitForStartup();
        }
    }

    /**
     * Sets the current user storage.
     *
     * @param storage the storage for user reports, may be null
     */
    public void setUserStorage( IUserStoreFactory storage )
    {
        // A non-null store overrides the configured save settings. Null reapplies the current
        // configuration. Without a cache, the value is only stored until the cache exists.
        userStoreFactory = storage;
        if( cache != null )
        {
            if( storage != null )
            {
                cache.setUserStoreFactory( storage );
            }
            else
            {
                // The custom store replaced any FileUserStore, so the configured one is built anew.
                userStoreDir = null;
                applySaveAndUploadConfig( ConfigurationManager.getInstance().getCurrent() );
            }
        }
    }

    /**
     * Sets the layout storage.
     *
     * @param storage the storage for layouts
     */
    public void setLayoutStorage( IStore storage )
    {
        layoutStore = storage;
        // Source 3 keeps the store in place across configuration changes. -1 makes the next
        // setDataSource call skip its unchanged check.
        source = storage != null ? 3 : -1;
        if( cache != null )
        {
            if( storage != null )
            {
                cache.setLayoutStore( storage );
            }
            else
            {
                applyDataLocationConfig( ConfigurationManager.getInstance().getCurrent() );
            }
        }
    }

    /**
     * Gets the applied layout storage.
     *
     * @return the store
     */
    public IStore getLayoutStorage()
    {
        // Prefers the store the cache actually uses, which may come from the configuration rather
        // than from setLayoutStorage.
        return cache != null ? cache.getLayoutStore() : layoutStore;
    }

    /**
     * Sets the current permissions factory for the permissions for actions.
     *
     * @param factory the factory, may be null
     */
    public void setPermissionsFactory( IPermissionsFactory factory )
    {
        // Null restores the default: no permissions for the wizard, DefaultPermissionsFactory on
        // the web.
        if( factory == null )
        {
            if( standalone )
            {
                permissionsFactory = null;
            }
            else
            {
                permissionsFactory = new DefaultPermissionsFactory();
            }
        }
        else
        {
            permissionsFactory = factory;
        }
        // Existing handlers get handles carrying permissions from the new factory.
        refreshSessions();
    }


    /**
     * Sets the properties checker.
     *
     * @param propertiesChecker the propertiesChecker to set
     */
    public void setPropertiesChecker( PropertiesChecker propertiesChecker )
    {
        this.propertiesChecker = propertiesChecker;
    }

    /**
     * Holds the session data of a request handler.
     */
    private static class SessionHolder
    {
        private ISessionData sessionData;

        /**
         * Creates the holder.
         *
         * @param sessionData the session
         */
        public SessionHolder( ISessionData sessionData )
        {
            this.sessionData = sessionData;
        }

    }

    /**
     * In repository mode, any repository event rebuilds the layout store for the current root path
     * and records the active repository's location.
     */
    private class RepoChangeListener implements RepositoryChangeListener
    {

        @Override
        public void repositoryChanged( EventType eventType, Repository repository )
        {
            if( source == 2 && cache != null )
            {
                final Repository activeRepository = RepositoryManager.getInstance().getActiveRepository();
                if( activeRepository != null )
                {
                    location = activeRepository.getLocation().toString();
                }
                else
                {
                    location = null;
                }
                cache.setLayoutStore( new RepoStore( repoPath )  );
            }
        }
    }
}

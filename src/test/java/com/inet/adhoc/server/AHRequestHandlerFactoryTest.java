/*
 * Tests how AHRequestHandlerFactory reacts to configuration keys: where layouts are stored, where
 * saved reports go, whether uploads are refused, and how permissions factories set after a handler
 * exists take effect. setUp prepares one shared repository directory, data source and current
 * user. Each test then makes a fresh configuration current through factory() and drives handlers
 * created from it with requests built by RequestFactory.
 */
package com.inet.adhoc.server;

import static org.junit.Assert.*;

import com.inet.adhoc.base.i18n.ErrorCodes;
import com.inet.adhoc.base.model.DatasourceVO;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.io.ErrorResponse;
import com.inet.adhoc.io.IRequest;
import com.inet.adhoc.io.IRequestHandler;
import com.inet.adhoc.io.RequestFactory;
import com.inet.adhoc.io.ResponseException;
import com.inet.adhoc.server.cache.impl.repostore.RepoStore;
import com.inet.classloader.BaseLocator;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.fs.ResourceFile;
import com.inet.report.DataSourceManager;
import com.inet.report.repository.RepositoryManager;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The branches of the factory's configuration: data location, saving, uploads and permissions.
 */
public class AHRequestHandlerFactoryTest
{
    /**
     * Temporary root shared by all tests; the repository lives in its repo subdirectory.
     */
    private static File                 tmp;
    private static final RequestFactory RF = new RequestFactory();

    @BeforeClass
    public static void setUp() throws Exception
    {
        ServerPluginManager.setLoadedPlugins( "repository" ); // before the factory class is loaded
        tmp = Files.createTempDirectory( "adhoc-factory" ).toFile();
        BaseLocator.setBaseDirectory( new ResourceFile( new File( "." ).getAbsoluteFile() ) );
        RepositoryManager.setRepositoryDirectory( new File( tmp, "repo" ) );
        // The data source that handler() chooses, an in-memory H2 database.
        DataSourceManager.register( "Sample", "org.h2.Driver", "jdbc:h2:mem:factorytest", "sa", "" );
        // The save tests expect files under a folder named after this user.
        UserManager.setCurrentUser( "admin" );
    }

    /** Makes a configuration current and creates a factory for it. */
    private static AHRequestHandlerFactory factory( String... keyValues )
    {
        // Each call makes a new configuration current before putting its keys, so each test starts
        // from its own settings. keyValues holds key, value pairs and must have an even length, or
        // the loop reads past its end.
        Configuration config = new Configuration( 0, "test" );
        ConfigurationManager.getInstance().setCurrent( config );
        for( int i = 0; i < keyValues.length; i += 2 )
        {
            config.put( keyValues[i], keyValues[i + 1] );
        }
        // Both flags are false here; the wizard factory in the permissions test passes true as the
        // first argument.
        return (AHRequestHandlerFactory)AHRequestHandlerFactory.getInstance( false, false );
    }

    /** A handler that has chosen the sample data source. */
    private static IRequestHandler handler( AHRequestHandlerFactory factory ) throws Exception
    {
        IRequestHandler rh = factory.createRequestHandler( Locale.ENGLISH );
        // Every handler first picks the Sample source registered in setUp before any further
        // request is sent.
        rh.handleRequest( RF.setUserChoices( PageType.Datasource, new DatasourceVO( "Sample", "org.h2.Driver" ) ), false );
        return rh;
    }

    /**
     * Returns null when the request succeeds, and otherwise the error code carried by the
     * ResponseException. The cast expects that response to be an ErrorResponse, and other
     * exceptions propagate to the test.
     */
    private static ErrorCodes error( IRequestHandler rh, IRequest request )
    {
        try
        {
            rh.handleRequest( request, false );
            return null;
        }
        catch( ResponseException ex )
        {
            return ((ErrorResponse)ex.getResponse()).getErrorCode();
        }
    }

    @Test
    public void dataLocationInTheRepository() throws Exception
    {
        // Type 2 puts layouts into the repository, under the given root relative to the repository
        // directory.
        AHRequestHandlerFactory f = factory( "adhoc.datalocation.type", "2", "adhoc.datalocation.root", "layouts" );
        assertTrue( f.getLayoutStorage() instanceof RepoStore );
        assertEquals( new File( tmp, "repo/layouts" ), ((RepoStore)f.getLayoutStorage()).getDirectory() );
    }

    @Test
    public void saveToTheRepository() throws Exception
    {
        // The value repo sends saves into the repository, under adhoc-users and then the user
        // name.
        handler( factory( "adhoc.save.enabled", "repo" ) ).handleRequest( RF.saveReport( "r2" ), false );
        assertTrue( new File( tmp, "repo/adhoc-users/admin/r2.xml" ).isFile() );
    }

    @Test
    public void removingACustomUserStorageRestoresTheConfiguredFiles() throws Exception
    {
        File saves = new File( tmp, "saves" );
        AHRequestHandlerFactory f = factory( "adhoc.save.enabled", "true", "adhoc.save.directory", saves.getPath() );
        // Setting a custom user storage and then null must bring back the directory from
        // adhoc.save.directory, which is shown by where r3 lands.
        f.setUserStorage( user -> null );
        f.setUserStorage( null );
        handler( f ).handleRequest( RF.saveReport( "r3" ), false );
        assertTrue( new File( saves, "admin/r3.xml" ).isFile() );
    }

    @Test
    public void uploadDisabled() throws Exception
    {
        // A one-byte upload is enough, since the refusal comes from the disabled setting and not
        // from size.
        assertEquals( ErrorCodes.uploadDisabled, error( handler( factory( "adhoc.upload.enabled", "false" ) ), RF.upload( "small", new byte[1] ) ) );
    }

    @Test
    public void newPermissionsFactoryReachesExistingHandlers() throws Exception
    {
        AHRequestHandlerFactory f = factory();
        f.setPermissionsFactory( () -> permission -> true );
        IRequestHandler rh = handler( f );
        assertEquals( ErrorCodes.renderFailed, error( rh, RF.render( new Properties() ) ) ); // allowed, but no tables chosen
        // The handler was created before this call, yet the new factory's refusal must reach it.
        f.setPermissionsFactory( () -> permission -> false );
        assertEquals( ErrorCodes.forbidden, error( rh, RF.render( new Properties() ) ) );
        // the wizard's factory: no permissions factory means all rights again
        AHRequestHandlerFactory wizard = (AHRequestHandlerFactory)AHRequestHandlerFactory.getInstance( true, false );
        // The permissions factory is set before the handler exists and cleared afterwards, so
        // clearing it must also reach that handler.
        wizard.setPermissionsFactory( () -> permission -> false );
        rh = handler( wizard );
        wizard.setPermissionsFactory( null );
        assertEquals( ErrorCodes.renderFailed, error( rh, RF.render( new Properties() ) ) );
    }
}

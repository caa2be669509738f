/*
 * Drives the ad hoc module's wizard navigation against an H2 sample served through the request
 * handler factory. It checks that a data view skips the linking page and that choices move between
 * the pages and the server model. The class setup prepares plugins, the base directory, the
 * database, an admin user and a configuration before the factory is created. Each test then builds
 * a module inside an active Echo2 application, and deactivate clears that application afterwards.
 * The helpers find buttons by action command and read the server-side choices of a page.
 */
package com.inet.remote.gui.modules.adhoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.inet.adhoc.base.model.DatasourceVO;
import com.inet.adhoc.base.model.FieldVO;
import com.inet.adhoc.base.model.GroupVO;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.model.VOList;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.io.IRequestHandlerFactory;
import com.inet.adhoc.server.AHRequestHandlerFactory;
import com.inet.adhoc.server.io.RequestHandlerImpl;
import com.inet.classloader.BaseLocator;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.fs.ResourceFile;
import com.inet.remote.gui.modules.adhoc.components.SelectionList;
import com.inet.remote.gui.modules.adhoc.page.GroupsPage;
import com.inet.report.DataSourceManager;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Button;
import nextapp.echo2.app.Table;

/**
 * The module's navigation on the H2 sample: leaving a page sends its choices, entering one reads its data.
 */
public class AdHocModuleTest
{
    /**
     * Columns of the sample's CUSTOMERS table, used as groups.
     */
    static final FieldVO COUNTRY = new FieldVO( "CUSTOMERS", "COUNTRY", 11 ), CITY = new FieldVO( "CUSTOMERS", "CITY", 11 );

    @BeforeClass
    public static void server() throws Exception
    {
        ServerPluginManager.setLoadedPlugins( "repository" );
        BaseLocator.setBaseDirectory( new ResourceFile( new File( "." ).getAbsoluteFile() ) );
        sample( "Sample", "moduletest" );
        // The user is created with the permission keys listed and made current, so the module runs
        // as admin.
        UserManager.addUser( "admin", "admin", "interface_adhoc", "remotedatasources" );
        UserManager.setCurrentUser( "admin" );
        Configuration config = new Configuration( 0, "moduletest" );
        config.put( "adhoc.datalocation.type", "0" ); // templates/: a data view on the sample
        ConfigurationManager.getInstance().setCurrent( config );
        // The static factory is reset before AHRequestHandlerFactory.getInstance is called, with
        // the configuration above already in place.
        IRequestHandlerFactory.setStaticInstance( null );
        AHRequestHandlerFactory.getInstance( false, true );
    }

    /** Registers the data source on a new in-memory H2 database that holds the sample. */
    public static void sample( String name, String database ) throws SQLException
    {
        // DB_CLOSE_DELAY=-1 keeps the named in-memory database alive between connections, and a
        // different database name per caller keeps the samples apart.
        DataSourceManager.register( name, "org.h2.Driver", "jdbc:h2:mem:" + database + ";DB_CLOSE_DELAY=-1", "sa", "" );
        try( Connection con = DataSourceManager.getConnection( name, null, null ) )
        {
            con.createStatement().execute( "RUNSCRIPT FROM 'classpath:sample.sql'" );
        }
    }

    @After
    public void deactivate()
    {
        // Clears the active application so that a later test does not build components into this
        // one.
        ApplicationInstance.setActive( null );
    }

    static AdHocModule module()
    {
        // The module is built while the English application is active and is shown as the content
        // of its default window.
        ApplicationInstance app = PagesTest.activate( Locale.ENGLISH );
        AdHocModule module = new AdHocModule();
        app.getDefaultWindow().setContent( module );
        return module;
    }

    static Button button( AdHocModule module, String command )
    {
        // Searches the whole module tree depth first; get() throws NoSuchElementException when no
        // button has the command.
        return PagesTest.all( module, Button.class ).stream().filter( b -> command.equals( b.getActionCommand() ) ).findFirst().get();
    }

    static void click( AdHocModule module, String command )
    {
        button( module, command ).doAction();
    }

    /** the entry of the linking page in the page list */
    static Button visualLinking( AdHocModule module )
    {
        // The page list's buttons use the PageType's name as their action command.
        return button( module, PageType.VisualLinking.name() );
    }

    static VO choices( AdHocModule module, PageType page )
    {
        // Reads what the server model holds for the page, not what the page shows; the result is
        // null when the server holds nothing, as the end of the test checks.
        return ((RequestHandlerImpl)module.getRequestContext().getReqHandler()).getModel().getUserChoices( page );
    }

    @Test
    public void dataViewSkipsLinkingAndChoicesTravel() throws Exception
    {
        AdHocModule module = module();
        assertEquals( PageType.Datasource, module.getCurrentPage().getPageType() );
        // A DatasourceVO with DATA_VIEW chooses the data view "Customer Orders" instead of a
        // connection.
        module.getCurrentPage().setUserChoices( new DatasourceVO( "Customer Orders", DatasourceVO.DATA_VIEW ) );
        click( module, "ACTION_NEXT" );
        // the data view's tables are chosen: linking is skipped, Groups lists the short field names
        assertTrue( module.isDataViewMode() );
        GroupsPage groups = (GroupsPage)module.getCurrentPage();
        assertFalse( visualLinking( module ).isVisible() );
        Table fields = PagesTest.first( PagesTest.first( groups, SelectionList.class ), Table.class );
        // validate builds the table's cell components; only after that do the labels with the
        // field names exist.
        fields.validate();
        assertTrue( PagesTest.labels( fields ).contains( "COUNTRY" ) );

        groups.setUserChoices( new VOList<>( Arrays.asList( new GroupVO( COUNTRY ) ) ) );
        click( module, "ACTION_NEXT" );
        assertEquals( PageType.Summary, module.getCurrentPage().getPageType() );
        // Leaving Groups with Next sent the single group to the server.
        assertEquals( 1, ((VOList<?>)choices( module, PageType.Groups )).getSize() );

        // what the server holds comes back when the page is entered again
        module.getRequestContext().getReqHandler().handleRequest( module.getRequestContext().getReqFactory().setUserChoices( PageType.Groups,
                        new VOList<>( Arrays.asList( new GroupVO( COUNTRY ), new GroupVO( CITY ) ) ) ), false );
        // Back re-enters Groups, which reloads the two groups just set on the server and not the
        // one chosen on the page.
        click( module, "ACTION_BACK" );
        List<?> shown = ((VOList<?>)groups.getUserChoices()).getVOList();
        assertEquals( 2, shown.size() );

        // Back from Groups reaches the data source page, not linking; clicking a data source brings linking back
        click( module, "ACTION_BACK" );
        assertEquals( PageType.Datasource, module.getCurrentPage().getPageType() );
        Table sources = PagesTest.first( module.getCurrentPage(), Table.class );
        // Looks for the Sample row in column 0; getValueAt takes the column first, then the row.
        for( int row = 0; row < sources.getModel().getRowCount(); row++ )
        {
            if( "Sample".equals( sources.getModel().getValueAt( 0, row ) ) )
            {
                sources.getSelectionModel().setSelectedIndex( row, true );
            }
        }
        // Firing the table's action after selecting the row is what a user's activation of that
        // row sends.
        sources.processInput( Table.INPUT_ACTION, null );
        assertFalse( module.isDataViewMode() );
        assertTrue( visualLinking( module ).isVisible() );
        // Switching from the data view to a connection drops the groups chosen earlier.
        assertEquals( null, choices( module, PageType.Groups ) );
    }
}

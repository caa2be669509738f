/*
 * Runs an embedded Jetty server on a free loopback port with the ad hoc servlet under /remote,
 * then drives it the way a browser would: plain GETs, plus posted Echo2 synchronize messages or
 * GWT RPC bodies. A cookie manager keeps every request in one HTTP session. start() captures the
 * application instance the servlet creates, the module shown in its window and its Echo session in
 * static fields, so every test works on the same module and session. preview builds a report
 * through the request handler, clicks Preview and calls load, which follows the iframe to the
 * snapshot page and then to the rendered image; settle waits for page counting and runs the queued
 * UI tasks.
 */
package com.inet.remote.gui.modules.adhoc;

import static com.inet.remote.gui.modules.adhoc.AdHocModuleTest.click;
import static com.inet.remote.gui.modules.adhoc.AdHocPreviewService.getRenderState;
import static com.inet.remote.gui.modules.adhoc.PagesTest.*;
import static org.junit.Assert.*;

import com.inet.adhoc.base.model.*;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.io.*;
import com.inet.http.servlet.SessionStore;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.AdHocApplication;
import com.inet.remote.gui.EchoSessionUtils;
import com.inet.remote.gui.modules.adhoc.AdHocPreviewService.RenderState;
import com.inet.remote.gui.modules.adhoc.page.ExportDialog;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;

import javax.servlet.http.*;

import org.eclipse.jetty.server.*;
import org.eclipse.jetty.servlet.*;
import org.junit.*;

import echopointng.DirectHtml;
import nextapp.echo2.app.*;

/**
 * Preview, prompts and export through real requests to Echo2's servlet with the module on Jetty; the H2 sample renders.
 */
public class PreviewServicesTest
{
    /**
     * Root URL including the port Jetty picked; set once in start and prefixed to every request.
     */
    static String base;
    /**
     * Connection of the most recent http call, kept so tests can check its status code and
     * headers; each call replaces it.
     */
    static HttpURLConnection last;
    /**
     * Filled in by the overridden newApplicationInstance when the first request creates the
     * application.
     */
    static ApplicationInstance app;
    static AdHocModule module;
    static HttpSession session;

    @BeforeClass
    public static void start() throws Exception
    {
        AdHocModuleTest.server();
        // Port 0 lets the operating system choose a free port, which is read back from the
        // connector after start.
        Server server = new Server( new InetSocketAddress( "127.0.0.1", 0 ) );
        // Session support is needed because the overridden service passes each request's
        // HttpSession to SessionStore before Echo2 handles it.
        ServletContextHandler context = new ServletContextHandler( ServletContextHandler.SESSIONS );
        context.addServlet( new ServletHolder( new AdHocApplication.Servlet()
        {
            @Override
            protected void service( HttpServletRequest rq, HttpServletResponse rs ) throws javax.servlet.ServletException, IOException
            {
                // as the stand-in server's filter does
                UserManager.setCurrentUser( "admin" );
                // Set on every request, since requests can arrive on different Jetty threads.
                SessionStore.setHttpSession( rq.getSession() );
                super.service( rq, rs );
            }

            @Override
            public ApplicationInstance newApplicationInstance()
            {
                // The assignment is the only way the test reaches the instance the servlet builds
                // for the first request.
                return app = super.newApplicationInstance();
            }
        } ), "/remote" );
        server.setHandler( context );
        server.start();
        base = "http://127.0.0.1:" + ((ServerConnector)server.getConnectors()[0]).getLocalPort();
        // Without a cookie manager HttpURLConnection would drop the session cookie, and each
        // request would start a new session and a new application instance.
        CookieHandler.setDefault( new CookieManager() );
        // The first GET creates the application instance; the initialize message then lets Echo2
        // build the window content.
        http( "/remote", null );
        sync( " type=\"initialize\"><message-part processor=\"EchoClientAnalyzer\"/>" );
        // Made active on the test thread so components can be read and clicked outside a request.
        ApplicationInstance.setActive( app );
        module = (AdHocModule)app.getDefaultWindow().getContent();
        session = EchoSessionUtils.getEchoSession( app );
    }

    /** A request as the browser sends it, a body posted as GWT RPC; the answer in ISO-8859-1. */
    static String http( String uri, String body ) throws IOException
    {
        // URLs taken from HTML attributes carry entity-escaped ampersands, which must be unescaped
        // before the request is sent.
        last = (HttpURLConnection)new URL( base + uri.replace( "&amp;", "&" ) ).openConnection();
        // A null body sends a GET; otherwise setDoOutput together with writing the body makes
        // HttpURLConnection send a POST.
        if( body != null )
        {
            last.setDoOutput( true );
            last.setRequestProperty( "Content-Type", "text/x-gwt-rpc; charset=utf-8" );
            last.setRequestProperty( "X-GWT-Permutation", "P" );
            last.getOutputStream().write( body.getBytes( StandardCharsets.UTF_8 ) );
        }
        // For status 400 and above, getInputStream would throw, so the error stream is read and
        // its body can still be asserted.
        try( InputStream in = last.getResponseCode() < 400 ? last.getInputStream() : last.getErrorStream() )
        {
            // ISO-8859-1 maps every byte to exactly one char, so binary answers such as images can
            // be compared as strings without loss.
            return new String( in.readAllBytes(), StandardCharsets.ISO_8859_1 );
        }
    }

    /** Echo2's client synchronization; the answer is the server message. */
    static String sync( String message ) throws IOException
    {
        // The message continues the opening tag, so it must start with the attributes or with the
        // closing angle bracket; sync(">") sends an empty client message.
        return http( "/remote?serviceId=Echo.Synchronize", "<client-message xmlns=\"http://www.nextapp.com/products/echo2/climsg\"" + message + "</client-message>" );
    }

    /** the first URL in an attribute of the names */
    static String url( String html, String names )
    {
        // names may be an alternation such as "src|data"; group 2 is the attribute value, and the
        // test fails with the whole HTML when nothing matches.
        Matcher m = Pattern.compile( "(" + names + ")=\"([^\"]*)\"" ).matcher( html );
        assertTrue( html, m.find() );
        return m.group( 2 );
    }

    /** the iframe of the module that shows the service */
    static String frame( String service )
    {
        // Returns an empty string when no DirectHtml mentions the service, so a test can assert
        // that a frame is gone.
        return all( module, DirectHtml.class ).stream().map( DirectHtml::getText ).filter( t -> t.contains( service ) ).findFirst().orElse( "" );
    }

    /** the browser loads the preview frame: the snapshot page, then its image */
    static String load() throws IOException
    {
        // Three hops: the module's frame gives the snapshot URL, the snapshot page gives the image
        // URL, and that answer is returned.
        return http( url( http( url( frame( "adhoc.previewsnapshot" ), "src" ), null ), "src" ), null );
    }

    /** Clicks Preview on a report on the table and loads the preview. */
    static String preview( String table ) throws Exception
    {
        JoinListVO tables = new JoinListVO();
        tables.addTableSource( new TableSourceVO( null, "PUBLIC", table, table, table.startsWith( "ORDERS_BY" ) ? 2 : 0 ) );
        IRequestFactory f = module.getRequestContext().getReqFactory();
        IRequestHandler h = module.getRequestContext().getReqHandler();
        DatasourceVO sample = new DatasourceVO( "Sample", "org.h2.Driver" );
        // The datasource and table choices go straight to the request handler; the current page
        // then gets the same datasource so that clicking Preview sends matching choices.
        h.handleRequest( f.setUserChoices( PageType.Datasource, sample ), false );
        h.handleRequest( f.setUserChoices( PageType.VisualLinking, tables ), false );
        module.getCurrentPage().setUserChoices( sample );
        click( module, "ACTION_PREVIEW" );
        // The click only starts rendering; the image is fetched afterwards by load.
        assertEquals( RenderState.started, getRenderState( session ) );
        return load();
    }

    /** waits for the page counter, then lets the module poll */
    static void settle() throws Exception
    {
        // The attribute is absent when no counting thread was started, in which case only the
        // queued tasks run.
        Thread counter = (Thread)session.getAttribute( "ahPagesThread" );
        if( counter != null )
        {
            counter.join();
        }
        // Runs the tasks that background rendering queued, which update the page labels and
        // dialogs the tests inspect.
        app.processQueuedTasks();
    }

    static boolean shows( String text )
    {
        return labels( module ).stream().anyMatch( l -> l.contains( text ) );
    }

    @Test
    public void snapshotPageForEachType() throws Exception
    {
        // Expected fragments of the snapshot page: the service path, the prefix of the preview
        // URL, and the image tag it is embedded in.
        String s = "/remote?serviceId=adhoc.previewsnapshot", url = "=\"/remote?serviceId=adhoc.preview&type=", img = "<img onload=\"this.style.border='1px solid #444444';\" src";
        // Without parameters the snapshot page defaults to jpg and uid 1.
        assertTrue( http( s, null ).contains( img + url + "jpg&uid=1\"" ) );
        assertTrue( http( s + "&format=png&uid=7&page=3", null ).contains( img + url + "png&uid=7&page=3\"" ) );
        // Pdf is embedded as an object without the page parameter, and the uid stays URL-encoded.
        assertTrue( http( s + "&format=Pdf&uid=a%26b&page=3", null ).contains( "<object data" + url + "Pdf&uid=a%26b\" type=\"application/pdf\"" ) );
        assertTrue( http( s + "&format=prompt&page=2", null ).contains( "Preparing Prompts...</b><img style=\"visibility: hidden;\" src" + url + "prompt&uid=1&page=2\"" ) );
        // An unknown format produces a page that does not reference the preview service at all.
        assertFalse( http( s + "&format=ERROR", null ).contains( "adhoc.preview" ) );
    }

    @Test
    public void previewRendersCountsAndTurnsPages() throws Exception
    {
        String page1 = preview( "ORDER_LINES" );
        // The first page arrives as a PNG image, recognizable by the PNG file signature.
        assertTrue( page1.startsWith( "\u0089PNG" ) );
        settle();
        // ahPageCount is written by the counting thread that settle joins.
        int count = (Integer)session.getAttribute( "ahPageCount" );
        assertTrue( count > 1 );
        assertEquals( RenderState.inactive, getRenderState( session ) );
        assertTrue( shows( "Page 1 of " + count ) );

        click( module, "ACTION_PAGE_NEXT" );
        // The next page is a different image from page 1; settle then updates the label to page 2.
        assertNotEquals( page1, load() );
        settle();
        assertTrue( shows( "Page 2 of " + count ) );
    }

    @Test
    public void errorAndPromptRequests() throws Exception
    {
        // A table missing from the database ends in the error state, and the queued tasks show a
        // message that names it.
        preview( "NO_SUCH_TABLE" );
        assertEquals( RenderState.error, getRenderState( session ) );
        app.processQueuedTasks();
        assertTrue( shows( "NO_SUCH_TABLE" ) );

        // This table needs a prompt, so rendering stops in waitingForPrompts until a value
        // arrives.
        preview( "ORDERS_BY_COUNTRY" );
        assertEquals( RenderState.waitingForPrompts, getRenderState( session ) );
        app.processQueuedTasks();
        // The dialog frame's src is the prompt page, which must match the HTML kept in the
        // session.
        String dialog = url( frame( "adhoc.promptdialog" ), "src" ), page = http( dialog, null );
        assertEquals( session.getAttribute( "ahPromptsPage" ), page );
        // The first name attribute of the prompt page is the parameter under which the prompt
        // value is submitted.
        String name = url( page, "name" );
        http( dialog + "&" + name + "=France", null );
        // Sending the value as a query parameter stores it in promptProperties and moves the state
        // to promptsSet.
        assertEquals( RenderState.promptsSet, getRenderState( session ) );
        assertEquals( "France", ((Properties)session.getAttribute( "promptProperties" )).get( name ) );
        // the module closes the dialog and renders with the value
        app.processQueuedTasks();
        assertEquals( "", frame( "adhoc.promptdialog" ) );
        load();
        settle();
        assertEquals( RenderState.inactive, getRenderState( session ) );
        // The CSV of the finished render contains only rows for the chosen country, so the prompt
        // value was applied.
        String csv = http( "/remote?serviceId=adhoc.preview&type=csv", null );
        assertTrue( csv, csv.contains( "Paris" ) && !csv.contains( "Berlin" ) );

        // cascading prompts: a GWT call for the values of the prompt
        String call = "7|0|8|" + base + "/remote/|P|com.inet.report.prompt.shared.PromptService|getCascadingDefaultValues|java.lang.String/2004016611|"
                        + "[Ljava.lang.String;/2600011424|r|" + name.substring( 6 ) + "|1|2|3|4|4|5|5|6|6|7|8|6|0|6|0|";
        // Without the plugin the call answers status 500 with this text; once the plugin is
        // registered, the same call answers an empty array rather than null.
        assertEquals( "Cascading Prompts require the 'htmlprompt' plugin to be installed on the server", http( dialog + "&gwt=1", call ) );
        assertEquals( 500, last.getResponseCode() );
        ServerPluginManager.setLoadedPlugins( "repository", "htmlprompt" );
        assertEquals( "//OK[0,1,[\"[[Ljava.lang.String;/4182515373\"],0,7]", http( dialog + "&gwt=1", call ) ); // no values, not null
    }

    /** Opens the export dialog, chooses the format and option and clicks OK; returns the download. */
    static String export( int format, int option ) throws IOException
    {
        // Picks the format with choose, which notifies listeners, but the option with
        // setSelectedIndex; after OK, a synchronize message returns the serviceUri of the
        // download.
        click( module, "ACTION_EXPORT" );
        ExportDialog dialog = all( module, ExportDialog.class ).get( 0 );
        List<SelectField> selects = all( dialog, SelectField.class );
        choose( selects.get( 0 ), format );
        selects.get( 1 ).setSelectedIndex( option );
        all( dialog, Button.class ).stream().filter( b -> "OK".equals( b.getText() ) ).findFirst().get().doAction();
        return http( url( sync( ">" ), "serviceUri" ), null );
    }

    @Test
    public void exportDialogOffersTheOptionsOfEachFormat() throws Exception
    {
        preview( "ORDER_LINES" );
        settle();
        int count = (Integer)session.getAttribute( "ahPageCount" );
        // The page list for image formats, for example a count of 3 gives "1,2,3=1": every page is
        // offered and page 1 is preselected.
        String pages = IntStream.rangeClosed( 1, count ).mapToObj( String::valueOf ).collect( Collectors.joining( "," ) ) + "=1";
        click( module, "ACTION_EXPORT" );
        List<SelectField> selects = all( all( module, ExportDialog.class ).get( 0 ), SelectField.class );
        SelectField format = selects.get( 0 ), option = selects.get( 1 );
        String options = "" + format.getSelectedItem();
        for( int i = 0; i < format.getModel().size(); i++ )
        {
            choose( format, i );
            options += "\n" + format.getSelectedItem() + ":";
            // Formats whose option field is hidden add nothing after their colon.
            for( int j = 0; option.isVisible() && j < option.getModel().size(); j++ )
            {
                options += option.getModel().get( j ) + (j + 1 < option.getModel().size() ? "," : "=" + option.getSelectedItem());
            }
        }
        assertEquals( "Adobe PDF\nAdobe PDF:Bookmarks,Pages,None=Bookmarks\nPostScript:Level 1,Level 2,Level 3=Level 3\nRTF (Rich Text Format):\n"
                        + "XLS (Excel Spreadsheet):\nXLSX (Excel Spreadsheet):\nODS (Open Document Spreadsheet):\nCSV (Comma Separated Values):Comma,Semicolon,Tab=Comma\n"
                        + "XML:\nJPEG:" + pages + "\nPNG:" + pages + "\nBMP:" + pages + "\nGIF:" + pages, options );
        all( module, ExportDialog.class ).get( 0 ).userClose();

        // the download has the format with the option
        String csv = export( 6, 1 );
        assertTrue( last.getHeaderField( "Content-Disposition" ).endsWith( ".csv\"" ) );
        assertTrue( csv, csv.split( "\n" )[0].contains( ";" ) && !csv.contains( "," ) );
        // Index 9 is PNG, and option 1 selects page 2, so the download must equal the preview
        // image of page 2.
        assertEquals( http( "/remote?serviceId=adhoc.preview&type=png&page=2", null ), export( 9, 1 ) );

        // prompts closed unanswered in a session without earlier values: the export fails, but its download
        // answers no error page in the wizard's window
        session.removeAttribute( "ahPromptsCurrent" );
        preview( "ORDERS_BY_COUNTRY" );
        app.processQueuedTasks();
        all( module, WindowPane.class ).get( 0 ).userClose();
        app.processQueuedTasks();
        export( 0, 0 );
        // The failed export still answers 200, so no error page opens in the wizard's window.
        assertEquals( 200, last.getResponseCode() );
    }
}

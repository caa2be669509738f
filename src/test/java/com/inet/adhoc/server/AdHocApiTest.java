/*
 * Starts a local HTTP server from stubs/standin.properties with saving and uploads enabled, then
 * drives the /api/adhoc endpoint with XML requests as an API user would. The Client helper sends
 * authenticated requests with its own cookie store, serialises RequestFactory requests and reads
 * the answers back into Response objects. The tests walk from choosing a data source through
 * linking, saving and uploading, check error statuses and pages, and change the live configuration
 * to see its effect. All tests share the one server and temporary directory set up in start().
 */
package com.inet.adhoc.server;

import static org.junit.Assert.*;

import com.inet.adhoc.base.AHBaseUtils;
import com.inet.adhoc.base.model.*;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.base.xml.XMLSerializable;
import com.inet.adhoc.io.IRequest;
import com.inet.adhoc.io.IResponse;
import com.inet.adhoc.io.Request;
import com.inet.adhoc.io.RequestFactory;
import com.inet.adhoc.io.Response;
import com.inet.adhoc.io.IRequestHandlerFactory;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.http.StandInServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.StringWriter;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.xml.transform.stream.StreamResult;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The XML API through HTTP on the loopback address, as a user of the README would try it.
 */
public class AdHocApiTest
{
    private static StandInServer server;
    private static File          tmp;
    private static final RequestFactory RF = new RequestFactory();

    @BeforeClass
    public static void start() throws Exception
    {
        // Holds the repository and the saved reports; configurationChangesApplyAtOnce also adds a
        // layouts folder here.
        tmp = Files.createTempDirectory( "adhoc-api" ).toFile();
        Properties props = new Properties();
        try( FileReader in = new FileReader( "stubs/standin.properties" ) )
        {
            props.load( in );
        }
        // Port 0 lets the server choose a free port, which Client reads back through getPort.
        props.setProperty( "port", "0" );
        props.setProperty( "repository", new File( tmp, "repo" ).getPath() );
        props.setProperty( "adhoc.save.enabled", "true" );
        props.setProperty( "adhoc.save.directory", new File( tmp, "saved" ).getPath() );
        props.setProperty( "adhoc.upload.enabled", "true" );
        // A small limit that the plain saved report must stay within and a copy padded with 5000
        // characters must exceed.
        props.setProperty( "adhoc.upload.sizelimit", "4" );
        IRequestHandlerFactory.setStaticInstance( null ); // a fresh factory for this configuration
        server = StandInServer.start( props );
    }

    @AfterClass
    public static void stop() throws Exception
    {
        server.stop();
    }

    static class Client
    {
        /**
         * Each client keeps the cookies the server sets and sends them back, so a Client's later
         * requests follow on from its earlier ones; the walk-through relies on this.
         */
        final HttpClient http = HttpClient.newBuilder().cookieHandler( new CookieManager() ).build();
        final String     auth;

        Client( String user )
        {
            // Basic credentials, with the user name repeated as the password.
            auth = "Basic " + Base64.getEncoder().encodeToString( (user + ":" + user).getBytes( StandardCharsets.UTF_8 ) );
        }

        HttpResponse<String> send( String method, String body ) throws Exception
        {
            // Every call goes to the one endpoint; a null body sends no body at all, as the GET
            // check needs.
            HttpRequest req = HttpRequest.newBuilder( URI.create( "http://127.0.0.1:" + server.getPort() + "/api/adhoc" ) )
                            .header( "Authorization", auth ).method( method, body == null ? BodyPublishers.noBody() : BodyPublishers.ofString( body ) ).build();
            return http.send( req, BodyHandlers.ofString() );
        }

        /** Posts the request; the answer's root element. */
        Element post( IRequest request ) throws Exception
        {
            Document doc = AHBaseUtils.createBlankDocument();
            doc.appendChild( ((Request)request).getXMLElement( doc ) );
            StringWriter xml = new StringWriter();
            AHBaseUtils.transform( doc, new StreamResult( xml ) );
            HttpResponse<String> res = send( "POST", xml.toString() );
            // The body serves as the failure message, so a non-200 answer shows what the server
            // wrote.
            assertEquals( res.body(), 200, res.statusCode() );
            return parse( res.body() );
        }

        /** Posts the request and expects a response; its properties. */
        Response ok( IRequest request ) throws Exception
        {
            Element root = post( request );
            assertEquals( "response", root.getTagName() );
            // The answer's properties are read from the root element into a new Response, from
            // which callers take entries by key.
            Response response = new Response( null );
            response.readXMLElement( root );
            return response;
        }

        XMLSerializable pageData( PageType page ) throws Exception
        {
            return ok( RF.getPageData( page ) ).get( IResponse.KEY_PAGE_DATA );
        }

        @SuppressWarnings( "unchecked" )
        List<DatasourceVO> datasources() throws Exception
        {
            return ((VOList<DatasourceVO>)pageData( PageType.Datasource )).getVOList();
        }
    }

    static Element parse( String xml ) throws Exception
    {
        return AHBaseUtils.getDocumentBuilderFactory().newDocumentBuilder().parse( new ByteArrayInputStream( xml.getBytes( StandardCharsets.UTF_8 ) ) )
                        .getDocumentElement();
    }

    /**
     * Polls the condition up to 100 times at 100 ms intervals, about ten seconds, then asserts it
     * once more so that a timeout fails on the condition's final state.
     */
    static void waitFor( Callable<Boolean> condition ) throws Exception
    {
        for( int i = 0; i < 100 && !condition.call(); i++ )
        {
            Thread.sleep( 100 );
        }
        assertTrue( condition.call() );
    }

    @SuppressWarnings( "unchecked" )
    @Test
    public void fullUserWalksThroughTheApi() throws Exception
    {
        Client admin = new Client( "admin" );
        // the README's curl request
        Element root = parse( admin.send( "POST", "<request command=\"GetPageData\" designer=\"false\"><property key=\"pageType\">"
                        + "<XMLSerializableString value=\"Datasource\"/></property></request>" ).body() );
        assertEquals( "response", root.getTagName() );
        List<DatasourceVO> list = admin.datasources();
        // The JDBC source comes first in the list, and the layouts from the data location follow
        // it.
        assertEquals( new DatasourceVO( "Sample", "org.h2.Driver" ), list.get( 0 ) );
        assertTrue( list.contains( new DatasourceVO( "Customer Orders", DatasourceVO.DATA_VIEW ) ) );
        assertTrue( list.contains( new DatasourceVO( "Sales by Country", DatasourceVO.READY_REPORT ) ) );

        admin.ok( RF.setUserChoices( PageType.Datasource, list.get( 0 ) ) );
        DatabaseVO db = (DatabaseVO)admin.pageData( PageType.VisualLinking );
        TableSourceVO customers = null, orders = null;
        // Counts table sources using their type as the array index; a type outside 0 to 2 would
        // throw. The expected counts are four of type 0 and one each of types 1 and 2.
        int[] types = new int[3];
        for( TableSourceVO ts : db.getTableSourceList() )
        {
            types[ts.getType()]++;
            customers = ts.getAlias().equals( "CUSTOMERS" ) ? ts : customers;
            orders = ts.getAlias().equals( "ORDERS" ) ? ts : orders;
        }
        assertArrayEquals( new int[] { 4, 1, 1 }, types );

        // Gets the ORDERS field list through a visual-linking request, whose result comes under
        // KEY_VL_RESULT.
        List<FieldVO> fields = ((VOList<FieldVO>)admin.ok( RF.vlRequest( "getFields", orders ) ).get( IResponse.KEY_VL_RESULT )).getVOList();
        assertTrue( fields.contains( new FieldVO( "ORDERS", "ORDER_DATE", 9 ) ) );
        assertTrue( fields.contains( new FieldVO( "ORDERS", "ORDER_TIME", 10 ) ) );
        assertTrue( fields.contains( new FieldVO( "ORDERS", "SHIPPED_AT", 15 ) ) );
        assertTrue( fields.contains( new FieldVO( "ORDERS", "PAID", 8 ) ) );
        assertTrue( fields.contains( new FieldVO( "ORDERS", "FREIGHT", 6 ) ) );
        assertTrue( fields.contains( new FieldVO( "ORDERS", "SHIP_VIA", 11 ) ) );

        JoinListVO joins = new JoinListVO();
        joins.addTableSource( customers );
        joins.addTableSource( orders );
        // Joins CUSTOMERS to ORDERS on CUSTOMER_ID; the same JoinListVO is compared at the end
        // with what the uploaded report loads.
        JoinVO join = new JoinVO( "CUSTOMERS", "ORDERS" );
        join.addLink( new Link( new FieldVO( "CUSTOMERS", "CUSTOMER_ID", 6 ), new FieldVO( "ORDERS", "CUSTOMER_ID", 6 ) ) );
        joins.addJoin( join );
        admin.ok( RF.setUserChoices( PageType.VisualLinking, joins ) );
        List<FieldVO> groupFields = ((VOList<FieldVO>)admin.pageData( PageType.Groups )).getVOList();
        assertTrue( groupFields.contains( new FieldVO( "CUSTOMERS", "NAME", 11 ) ) );
        // After linking, the groups page offers fields of both tables, including every ORDERS
        // field listed above.
        assertTrue( groupFields.containsAll( fields ) );

        admin.ok( RF.saveReport( "My Report" ) );
        assertTrue( admin.datasources().contains( new DatasourceVO( "My Report", DatasourceVO.SAVED_REPORT ) ) );

        // The save went to adhoc.save.directory, then the user name, then the report name with
        // .xml.
        byte[] saved = Files.readAllBytes( new File( tmp, "saved/admin/My Report.xml" ).toPath() );
        admin.ok( RF.upload( "Mine", saved ) );
        assertTrue( admin.datasources().contains( new DatasourceVO( "Mine", DatasourceVO.UPLOADED_REPORT ) ) );
        // Pads the saved XML with 5000 characters inside customData so that it exceeds the limit
        // of 4. This relies on the saved text containing the customData start tag; without it,
        // nothing is padded.
        byte[] big = new String( saved, StandardCharsets.UTF_8 ).replace( "<customData>", "<customData><entry key=\"pad\" value=\"" + "x".repeat( 5000 ) + "\"/>" )
                        .getBytes( StandardCharsets.UTF_8 );
        // Uses post rather than ok, since the answer is an error element carrying the code as an
        // attribute, still with status 200.
        Element error = admin.post( RF.upload( "Big", big ) );
        assertEquals( "error", error.getTagName() );
        assertEquals( "uploadTooLarge", error.getAttribute( "code" ) );

        // choosing the uploaded report loads its choices
        admin.ok( RF.setUserChoices( PageType.Datasource, new DatasourceVO( "Mine", DatasourceVO.UPLOADED_REPORT ) ) );
        // The joins come back as the user choices of the linking page, equal to those that were
        // saved.
        assertEquals( joins, admin.ok( RF.getPageData( PageType.VisualLinking ) ).get( IResponse.KEY_USER_CHOICES ) );
    }

    @Test
    public void refusalsAndErrorPages() throws Exception
    {
        // guest is refused with status 403 and an HTML error page.
        HttpResponse<String> forbidden = new Client( "guest" ).send( "POST", "<request command=\"GetPageData\"/>" );
        assertEquals( 403, forbidden.statusCode() );
        assertTrue( forbidden.body(), forbidden.body().contains( "<h1>403 - Forbidden</h1>" ) );
        Client admin = new Client( "admin" );
        // GET and PUT on the endpoint give 404 and 405, and unparsable XML gives 500 with an HTML
        // page.
        assertEquals( 404, admin.send( "GET", null ).statusCode() );
        assertEquals( 405, admin.send( "PUT", "<request/>" ).statusCode() );
        HttpResponse<String> malformed = admin.send( "POST", "<request command=" );
        assertEquals( 500, malformed.statusCode() );
        assertTrue( malformed.body(), malformed.body().contains( "<h1>500 - Internal Server Error</h1>" ) );
        // A designer request is answered with status 200 and the error code plusVersionRequired.
        Request designer = (Request)RF.getPageData( PageType.Datasource );
        designer.setRemoteDesignerRequest( true );
        Element error = admin.post( designer );
        assertEquals( "plusVersionRequired", error.getAttribute( "code" ) );
    }

    @Test
    public void configurationChangesApplyAtOnce() throws Exception
    {
        Client admin = new Client( "admin" );
        // Changes the server's current configuration live; the finally block restores saving and
        // data location type 0, so later tests see the start settings.
        Configuration config = ConfigurationManager.getInstance().getCurrent();
        File other = new File( tmp, "layouts" );
        other.mkdirs();
        // Copies a shipped data view under a new name into the new directory so it can be told
        // apart from the default layouts.
        Files.copy( new File( "templates/Customer Orders.xml" ).toPath(), new File( other, "Other View.xml" ).toPath() );
        DatasourceVO otherView = new DatasourceVO( "Other View", DatasourceVO.DATA_VIEW );
        try
        {
            config.put( "adhoc.datalocation.directory", other.getPath() );
            // Type 1 with a directory switches the layouts to that directory. The test polls for
            // the change rather than expecting it at once, and the default report Sales by Country
            // must then be gone.
            config.put( "adhoc.datalocation.type", "1" );
            waitFor( () -> admin.datasources().contains( otherView ) );
            assertFalse( admin.datasources().contains( new DatasourceVO( "Sales by Country", DatasourceVO.READY_REPORT ) ) );

            admin.ok( RF.setUserChoices( PageType.Datasource, new DatasourceVO( "Sample", "org.h2.Driver" ) ) );
            // Disabling saving must turn a later save into the savingDisabled error code.
            config.put( "adhoc.save.enabled", "false" );
            waitFor( () -> "savingDisabled".equals( admin.post( RF.saveReport( "x" ) ).getAttribute( "code" ) ) );
        }
        finally
        {
            config.put( "adhoc.save.enabled", "true" );
            config.put( "adhoc.datalocation.type", "0" );
        }
        // After restoring, waits until the other view is gone and saving answers with a response
        // again.
        waitFor( () -> !admin.datasources().contains( otherView ) && admin.post( RF.saveReport( "x" ) ).getTagName().equals( "response" ) );
    }
}

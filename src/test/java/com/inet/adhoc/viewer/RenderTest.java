/*
 * Builds ad hoc reports on an in-memory H2 database loaded from sample.sql and checks what
 * AdHocRenderData exports against counts and sums from SQL run on the same database. Each test
 * calls report, which replays wizard choices into a fresh request handler and wraps it in render
 * data. It then calls export, which fetches a single-chunk export as text. details and count turn
 * an XML export and a SQL query into row counts that can be compared. The class setup must run
 * first, because every helper opens the "Sample" data source that it registers.
 */
package com.inet.adhoc.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.inet.adhoc.base.model.DatasourceVO;
import com.inet.adhoc.base.model.DocumentVO;
import com.inet.adhoc.base.model.FieldVO;
import com.inet.adhoc.base.model.GroupVO;
import com.inet.adhoc.base.model.JoinListVO;
import com.inet.adhoc.base.model.JoinVO;
import com.inet.adhoc.base.model.Link;
import com.inet.adhoc.base.model.SumVO;
import com.inet.adhoc.base.model.TableSourceVO;
import com.inet.adhoc.base.model.VO;
import com.inet.adhoc.base.model.VOList;
import com.inet.adhoc.base.model.filter.Expr;
import com.inet.adhoc.base.model.filter.ExprValue;
import com.inet.adhoc.base.model.filter.FilterVO;
import com.inet.adhoc.base.model.filter.Op;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.io.RequestFactory;
import com.inet.adhoc.server.RequestHandlerBuilder;
import com.inet.adhoc.server.SessionData;
import com.inet.adhoc.server.cache.CacheManager;
import com.inet.adhoc.server.cache.webuser.WizardWebUserCache;
import com.inet.adhoc.server.io.RequestHandlerImpl;
import com.inet.adhoc.server.io.RequestHandlerWrapper;
import com.inet.report.DataSourceManager;
import com.inet.viewer.PromptData;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Renders reports on the H2 sample through AdHocRenderData and a request handler.
 */
public class RenderTest
{
    /**
     * Columns shared by the tests: C_ID and O_ID link customers to orders in joins, LIMIT and
     * FREIGHT form its optional second link, and COUNTRY is used for grouping and filtering.
     */
    private static final FieldVO COUNTRY = new FieldVO( "CUSTOMERS", "COUNTRY", 11 ), C_ID = new FieldVO( "CUSTOMERS", "CUSTOMER_ID", 6 ),
                    LIMIT = new FieldVO( "CUSTOMERS", "CREDIT_LIMIT", 6 ), O_ID = new FieldVO( "ORDERS", "CUSTOMER_ID", 6 ),
                    FREIGHT = new FieldVO( "ORDERS", "FREIGHT", 6 );

    @BeforeClass
    public static void sample() throws SQLException
    {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes,
        // so the loaded data is still there for every later connection opened by the handler and
        // by count.
        DataSourceManager.register( "Sample", "org.h2.Driver", "jdbc:h2:mem:rendertest;DB_CLOSE_DELAY=-1", "sa", "" );
        try( Connection con = DataSourceManager.getConnection( "Sample", null, null ) )
        {
            // RUNSCRIPT is H2's command for executing a SQL script; the classpath: prefix reads
            // sample.sql from the test resources.
            con.createStatement().execute( "RUNSCRIPT FROM 'classpath:sample.sql'" );
        }
    }

    /** a render data on a new handler with the sample and the choices: page type, choices, ... */
    private static AdHocRenderData report( Object... choices ) throws Exception
    {
        // The builder and the handler refer to each other: the wrapper receives the builder first,
        // and the handler is set on the builder once it exists.
        RequestHandlerBuilder builder = new RequestHandlerBuilder();
        // Each call creates its own cache manager and session, so a report built for one assertion
        // does not see choices made for another.
        CacheManager.CacheHandle h = new CacheManager( new WizardWebUserCache() ).createHandle( new SessionData(), Locale.ENGLISH, null );
        RequestHandlerImpl handler = new RequestHandlerImpl( new RequestHandlerWrapper( builder, h, null ), h, Locale.ENGLISH, new SessionData() );
        builder.setRequestHandler( handler );
        RequestFactory f = new RequestFactory();
        // The data source page is answered first with the Sample connection, so the choices that
        // follow build on that connection.
        handler.handleRequest( f.setUserChoices( PageType.Datasource, new DatasourceVO( "Sample", "org.h2.Driver" ) ), false );
        // Choices come in pairs of a PageType and the VO for that page; an odd count fails with an
        // ArrayIndexOutOfBoundsException on the missing VO.
        for( int i = 0; i < choices.length; i += 2 )
        {
            handler.handleRequest( f.setUserChoices( (PageType)choices[i], (VO)choices[i + 1] ), false );
        }
        // The render data talks to the same handler and request factory, so it renders whatever
        // the choices above left in the handler's model.
        return new AdHocRenderData( new AdHocRenderDataCommunicatorImpl( handler, f ) );
    }

    private static JoinListVO tables( String... names )
    {
        JoinListVO jl = new JoinListVO();
        for( String name : names )
        {
            // Names starting with ORDERS_BY get 2 as the last argument, all others 0;
            // promptsOfAProcedure uses such a table, ORDERS_BY_COUNTRY. Each name also serves as
            // its own alias.
            jl.addTableSource( new TableSourceVO( null, "PUBLIC", name, name, name.startsWith( "ORDERS_BY" ) ? 2 : 0 ) );
        }
        return jl;
    }

    /** customers joined to orders: customer ids by the operator, with a link of credit limit &lt; freight that no pair fulfils */
    private static JoinListVO joins( int type, int op, boolean none )
    {
        JoinListVO jl = tables( "CUSTOMERS", "ORDERS" );
        JoinVO j = new JoinVO( "CUSTOMERS", "ORDERS" );
        j.setJoinType( type );
        Link l = new Link( C_ID, O_ID );
        // op is the index that filterOperatorsAndJoinTypes pairs with the SQL operators "=", ">",
        // ">=", "<", "<=", "<>" in that order, so 0 gives an equality join on the customer ids.
        l.setJoinOp( op );
        j.addLink( l );
        if( none )
        {
            l = new Link( LIMIT, FREIGHT );
            // Operator 3 is the one paired with "<" there, giving credit limit < freight; because
            // the javadoc's condition holds for no pair, an inner join with this link yields no
            // rows.
            l.setJoinOp( 3 );
            j.addLink( l );
        }
        jl.addJoin( j );
        return jl;
    }

    private static String export( AdHocRenderData data, String fmt, String... props ) throws Exception
    {
        Properties p = new Properties();
        p.setProperty( "export_fmt", fmt );
        // props are read as key, value pairs and are added after export_fmt.
        for( int i = 0; i < props.length; i += 2 )
        {
            p.setProperty( props[i], props[i + 1] );
        }
        // Every export tested here must arrive as exactly one chunk, so page 2 must be absent and
        // page 1 holds the whole export, decoded as UTF-8.
        assertEquals( 1, data.getExportChunkCount( p ) );
        assertNull( data.getPageData( 2 ) );
        return new String( data.getPageData( 1 ), StandardCharsets.UTF_8 );
    }

    private static int details( String xml )
    {
        // The limit -1 keeps trailing empty strings, so a marker at the very end still counts: "a
        // type=\"Detail\" b type=\"Detail\"" splits into three parts and gives 2.
        return xml.split( "type=\"Detail\"", -1 ).length - 1;
    }

    private static int count( String sql ) throws SQLException
    {
        try( Connection con = DataSourceManager.getConnection( "Sample", null, null ); ResultSet rs = con.createStatement().executeQuery( sql ) )
        {
            // Only the first column of the first row is read, which fits the COUNT(*) queries
            // passed in, since each returns exactly one row.
            rs.next();
            return rs.getInt( 1 );
        }
    }

    @Test
    public void groupsSumsAndFormats() throws Exception
    {
        GroupVO group = new GroupVO( COUNTRY );
        group.setSortOrder( GroupVO.SortOrder.Descending );
        SumVO sum = new SumVO( FREIGHT, Locale.ENGLISH, false );
        sum.setName( "Freight" );
        FilterVO filter = new FilterVO();
        filter.add( new Expr( FREIGHT, Op.OP_GREATER, new ExprValue( "20", null ) ) );
        DocumentVO document = new DocumentVO();
        document.setComment( "First line\r\nSecond line" );
        // The report joins customers to orders on equal ids, groups by country in descending
        // order, sums freight under the name Freight, keeps only freight above 20 and carries a
        // comment with a CRLF break.
        AdHocRenderData data = report( PageType.VisualLinking, joins( 0, 0, false ), PageType.Groups, new VOList<>( Arrays.asList( group ) ),
                                       PageType.Summary, new VOList<>( Arrays.asList( sum ) ), PageType.Filter, filter, PageType.Document, document );
        // The CSV export uses ";" as its delimiter, which the pattern below relies on.
        String csv = export( data, "csv", "delimiter", ";" );
        // group headers in descending order, each followed by its rows and its sum
        Map<String, String> expected = new LinkedHashMap<>();
        // The same join, filter and grouping written as SQL gives the expected sum for each
        // country.
        try( Connection con = DataSourceManager.getConnection( "Sample", null, null );
                        ResultSet rs = con.createStatement().executeQuery( "SELECT C.COUNTRY, SUM( O.FREIGHT ) FROM CUSTOMERS C JOIN ORDERS O ON C.CUSTOMER_ID = O.CUSTOMER_ID"
                                        + " WHERE O.FREIGHT > 20 GROUP BY C.COUNTRY ORDER BY C.COUNTRY DESC" ) )
        {
            while( rs.next() )
            {
                // toPlainString avoids scientific notation such as 1E+2, which the pattern below
                // would not match, because it accepts only digits and dots.
                expected.put( rs.getString( 1 ), rs.getBigDecimal( 2 ).toPlainString() );
            }
        }
        Map<String, String> actual = new LinkedHashMap<>();
        // Each match starts at a line "CUSTOMERS.COUNTRY: <country>", lazily skips the lines that
        // contain a semicolon, and stops at the first "Freight;<amount>" line, so each header is
        // paired with the nearest sum after it. For example, "CUSTOMERS.COUNTRY:
        // Spain\r\n7;12.5\r\nFreight;12.5" yields Spain → 12.5.
        Matcher m = Pattern.compile( "CUSTOMERS\\.COUNTRY: ([^\\r]+)\\r\\n(?:[^\\r]*;[^\\r]*\\r\\n)*?Freight;([\\d.]+)" ).matcher( csv );
        while( m.find() )
        {
            actual.put( m.group( 1 ), m.group( 2 ) );
        }
        assertEquals( expected, actual );
        assertTrue( csv, csv.contains( "Grand total" ) );
        // No title was set on the Document page, so the default title is expected.
        assertEquals( "Ad hoc Report", data.getReportTitle() );

        // The returned text is ignored here; the PDF bytes are read again from page 1, because
        // binary data would not survive the UTF-8 decoding in export.
        export( data, "pdf" );
        // the pdf of this wide report: wider pages in 8 pt text, the comment's two lines, each detail row (led by the customer id) ends with its freight
        String[] lines;
        Set<Float> sizes = new HashSet<>();
        try( PDDocument pdf = Loader.loadPDF( data.getPageData( 1 ) ) )
        {
            // This subclass sees every text run before it is written and records the font size of
            // each glyph; the extracted text is then split on any line break.
            lines = new PDFTextStripper()
            {
                @Override
                protected void writeString( String text, List<TextPosition> positions ) throws IOException
                {
                    positions.forEach( position -> sizes.add( position.getFontSizeInPt() ) );
                    super.writeString( text, positions );
                }
            }.getText( pdf ).split( "\\R" );
            assertTrue( pdf.getPage( 0 ).getMediaBox().getWidth() > PDRectangle.A4.getWidth() );
        }
        assertEquals( Collections.singleton( 8f ), sizes );
        // The comment's CRLF must come out as two consecutive text lines.
        int first = Arrays.asList( lines ).indexOf( "First line" );
        assertTrue( first >= 0 && lines[first + 1].equals( "Second line" ) );
        BigDecimal freight = BigDecimal.ZERO;
        int rows = 0;
        for( String line : lines )
        {
            // A detail line is recognised by a digit after optional blanks, and its last
            // space-separated token is taken as the freight; for example, "12 Spain 23.40" adds
            // 23.40.
            if( line.matches( "\\s*\\d.*" ) )
            {
                freight = freight.add( new BigDecimal( line.substring( line.lastIndexOf( ' ' ) + 1 ) ) );
                rows++;
            }
        }
        // The number of detail lines must match the SQL row count, and their freight must add up
        // to the total of the group sums.
        assertEquals( count( "SELECT COUNT(*) FROM CUSTOMERS C JOIN ORDERS O ON C.CUSTOMER_ID = O.CUSTOMER_ID WHERE O.FREIGHT > 20" ), rows );
        assertEquals( expected.values().stream().map( BigDecimal::new ).reduce( BigDecimal.ZERO, BigDecimal::add ), freight );
        Properties png = new Properties();
        png.setProperty( "export_fmt", "png" );
        // PNG reports no export chunks; its images are fetched page by page through getPageCount
        // and getPageData instead.
        assertEquals( 0, data.getExportChunkCount( png ) );
        int pages = data.getPageCount();
        assertTrue( pages >= 1 );
        for( int i = 1; i <= pages; i++ )
        {
            // Each page image must be wider than 794 pixels, and asking for a page past the last
            // returns null.
            assertTrue( ImageIO.read( new ByteArrayInputStream( data.getPageData( i ) ) ).getWidth() > 794 );
        }
        assertNull( data.getPageData( pages + 1 ) );
    }

    @Test
    public void filterOperatorsAndJoinTypes() throws Exception
    {
        // join types with a link no pair fulfils: inner none, left the customers, right the orders, full both
        int[] expected = { 0, 16, 72, 88 };
        // Besides the cases in the comment above, 88 is 16 + 72: because no pair matches, the full
        // join keeps each customer and each order exactly once.
        for( int type = 0; type < 4; type++ )
        {
            assertEquals( "join type " + type, expected[type], details( export( report( PageType.VisualLinking, joins( type, 0, true ) ), "xml" ) ) );
        }
        // Operators 0 to 5 are checked on the id link alone against the SQL operator at the same
        // index, which also serves as the failure message.
        for( int op = 0; op < 6; op++ )
        {
            String sqlOp = new String[] { "=", ">", ">=", "<", "<=", "<>" }[op];
            assertEquals( sqlOp, count( "SELECT COUNT(*) FROM CUSTOMERS C JOIN ORDERS O ON C.CUSTOMER_ID " + sqlOp + " O.CUSTOMER_ID" ),
                          details( export( report( PageType.VisualLinking, joins( 0, op, false ) ), "xml" ) ) );
        }
        // every operator against the same condition written by hand
        FieldVO name = new FieldVO( "CUSTOMERS", "NAME", 11 ), active = new FieldVO( "CUSTOMERS", "ACTIVE", 8 ),
                        since = new FieldVO( "CUSTOMERS", "CUSTOMER_SINCE", 9 );
        // Each case holds a field, an operator, a first value, a second value (used only by
        // BETWEEN) and the SQL condition whose row count the report must match. The "%" case
        // expects no rows, so a typed "%" cannot act as a wildcard that matches every name.
        Object[][] cases = { { LIMIT, Op.OP_EQUAL, "12000", null, "CREDIT_LIMIT = 12000" }, { LIMIT, Op.OP_NOT_EQUAL, "12000", null, "CREDIT_LIMIT <> 12000" },
                        { LIMIT, Op.OP_GREATER, "15000", null, "CREDIT_LIMIT > 15000" }, { LIMIT, Op.OP_GREATER_THAN, "15000", null, "CREDIT_LIMIT >= 15000" },
                        { LIMIT, Op.OP_LESS, "12000", null, "CREDIT_LIMIT < 12000" }, { LIMIT, Op.OP_LESS_THAN, "12000", null, "CREDIT_LIMIT <= 12000" },
                        { LIMIT, Op.OP_BETWEEN, "9000", "15000", "CREDIT_LIMIT BETWEEN 9000 AND 15000" },
                        { name, Op.OP_CONTAINS, "an", null, "NAME LIKE '%an%'" }, { name, Op.OP_CONTAINS_NOT, "an", null, "NAME NOT LIKE '%an%'" },
                        { name, Op.OP_STARTS_WITH, "R", null, "NAME LIKE 'R%'" }, { name, Op.OP_STARTS_WITH_NOT, "R", null, "NAME NOT LIKE 'R%'" },
                        { name, Op.OP_ENDS_WITH, "s", null, "NAME LIKE '%s'" }, { name, Op.OP_ENDS_WITH_NOT, "s", null, "NAME NOT LIKE '%s'" },
                        { name, Op.OP_CONTAINS, "%", null, "1 = 0" }, { new FieldVO( "CUSTOMERS", "CONTACT", 11 ), Op.OP_NULL, null, null, "CONTACT IS NULL" },
                        { name, Op.OP_NOT_NULL, null, null, "NAME IS NOT NULL" }, { active, Op.OP_TRUE, null, null, "ACTIVE" },
                        { active, Op.OP_FALSE, null, null, "NOT ACTIVE" },
                        { since, Op.OP_GREATER, new java.util.Date( 1577836800000L ), null, "CUSTOMER_SINCE > DATE '2020-01-01'" } };
        JoinListVO customers = tables( "CUSTOMERS" );
        for( Object[] c : cases )
        {
            FilterVO filter = new FilterVO();
            // Each case gets a new filter with a single expression, so the cases cannot affect one
            // another.
            filter.add( new Expr( (FieldVO)c[0], (Op)c[1], new ExprValue( c[2], c[3] ) ) );
            assertEquals( c[4].toString(), count( "SELECT COUNT(*) FROM CUSTOMERS WHERE " + c[4] ),
                          details( export( report( PageType.VisualLinking, customers, PageType.Filter, filter ), "xml" ) ) );
        }
        // in a group OR, between groups AND
        FilterVO filter = new FilterVO();
        filter.add( new Expr( COUNTRY, Op.OP_EQUAL, new ExprValue( "France", null ) ) );
        filter.add( new Expr( COUNTRY, Op.OP_EQUAL, new ExprValue( "Spain", null ) ) );
        filter.add( new Expr( LIMIT, Op.OP_GREATER, new ExprValue( "10000", null ) ) );
        // The expected SQL writes the two country values as IN and adds the credit limit with AND.
        assertEquals( count( "SELECT COUNT(*) FROM CUSTOMERS WHERE COUNTRY IN ( 'France', 'Spain' ) AND CREDIT_LIMIT > 10000" ),
                      details( export( report( PageType.VisualLinking, customers, PageType.Filter, filter ), "xml" ) ) );
    }

    @Test
    public void promptsOfAProcedure() throws Exception
    {
        AdHocRenderData data = report( PageType.VisualLinking, tables( "ORDERS_BY_COUNTRY" ) );
        try
        {
            // Without prompt values the export must stop with a WrapException; fail() is reached
            // only if it does not, and its AssertionError is not caught below.
            export( data, "xml" );
            fail();
        }
        catch( WrapException e )
        {
            assertTrue( e.isNeedPrompts() );
            Iterator<PromptData> it = e.getPrompts().iterator();
            // Exactly one prompt must be requested.
            PromptData p = it.next();
            assertFalse( it.hasNext() );
            assertEquals( 11, p.getType() );
            // The prompt page must carry a field named "prompt" plus the prompt's name, which is
            // the same key that the next export passes as a property with the value France; that
            // export must then succeed as one chunk.
            assertTrue( e.getPromptPage().contains( "name=\"prompt" + p.getName() + "\"" ) );
            export( data, "xml", "prompt" + p.getName(), "France" );
            // With prompting on refresh, refreshing page 1 asks for the prompts again even though
            // a value was already given.
            data.setPromptOnRefresh( true );
            try
            {
                data.refreshPageData( 1 );
                fail();
            }
            catch( WrapException e2 )
            {
                assertTrue( e2.isNeedPrompts() );
            }
        }
    }

    @Test
    public void pageLimit() throws Exception
    {
        // ORDER_LINES without a filter fills more than one PDF page.
        AdHocRenderData data = report( PageType.VisualLinking, tables( "ORDER_LINES" ) );
        export( data, "pdf" );
        assertFalse( data.isPageLimitExceeded() );
        assertTrue( data.getPageCount() > 1 );
        // With pagelimit 1 the export is still one chunk, but the page count drops to 1 and the
        // flag reports that rendering was cut short.
        export( data, "pdf", "pagelimit", "1" );
        assertTrue( data.isPageLimitExceeded() );
        assertEquals( 1, data.getPageCount() );
    }
}

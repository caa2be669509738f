/*
 * Unit tests of the base model. A report with joins, a filter, a data source and custom data is
 * written to XML and read back. A filter's grouping and formula text are checked, the operator
 * lists per field type are pinned, and table sources are sorted with both flag values. The shared
 * filter() helper feeds both the XML round trip and the formula test, so changing its expressions
 * changes what both of them expect.
 */
package com.inet.adhoc.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.transform.stream.StreamResult;

import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import com.inet.adhoc.base.model.DatasourceVO;
import com.inet.adhoc.base.model.FieldVO;
import com.inet.adhoc.base.model.JoinListVO;
import com.inet.adhoc.base.model.JoinVO;
import com.inet.adhoc.base.model.Link;
import com.inet.adhoc.base.model.ReportVO;
import com.inet.adhoc.base.model.TableSourceVO;
import com.inet.adhoc.base.model.filter.Expr;
import com.inet.adhoc.base.model.filter.ExprValue;
import com.inet.adhoc.base.model.filter.FilterVO;
import com.inet.adhoc.base.model.filter.Op;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.base.xml.XMLUtils;

public class ModelTest
{
    /**
     * Four fields over two aliases, C and O, with the third argument as the field type given to
     * FieldVO; xmlRoundTrip links ID to CID and NAME to DAY across the aliases.
     */
    private static final FieldVO ID = new FieldVO( "C", "ID", 6 ), NAME = new FieldVO( "C", "NAME", 11 ), CID = new FieldVO( "O", "CID", 6 ),
                    DAY = new FieldVO( "O", "DAY", 9 );

    /**
     * Builds four expressions, three on NAME and one on ID. filterGroupsAndFormula expects them in
     * two groups of sizes 3 and 1, with the NAME group first.
     */
    private static FilterVO filter()
    {
        FilterVO filter = new FilterVO();
        // The value holds a double quote, which the formula test expects written doubled inside
        // the quoted literal.
        filter.add( new Expr( NAME, Op.OP_STARTS_WITH, new ExprValue( "A\"b", null ) ) );
        filter.add( new Expr( ID, Op.OP_BETWEEN, new ExprValue( 1, 2.5 ) ) );
        filter.add( new Expr( NAME, Op.OP_EQUAL, new ExprValue( "Z", null ) ) );
        // OP_NOT_NULL takes no value, so an empty ExprValue is passed; the formula renders it as
        // not isnull(...).
        filter.add( new Expr( NAME, Op.OP_NOT_NULL, new ExprValue() ) );
        return filter;
    }

    @Test
    public void xmlRoundTrip() throws Exception
    {
        JoinVO join = new JoinVO( "C", "O" );
        join.setJoinType( 1 );
        join.addLink( new Link( ID, CID ) );
        Link link = new Link( NAME, DAY );
        link.setJoinOp( 5 );
        join.addLink( link );
        JoinListVO joins = new JoinListVO();
        joins.addTableSource( new TableSourceVO( null, "PUBLIC", "CUSTOMERS", "C", 0 ) );
        joins.addTableSource( new TableSourceVO( null, "PUBLIC", "ORDERS", "O", 1 ) );
        joins.addJoin( join );
        ReportVO report = new ReportVO();
        report.setDatasource( new DatasourceVO( "Sample", "org.h2.Driver" ) );
        report.setUserChoices( PageType.VisualLinking, joins );
        report.setUserChoices( PageType.Filter, filter() );
        report.setDataView( true );
        report.getCustomData().setProperty( "k", "v" );

        // Writes the report into a fresh document, turns it into text and parses that text with a
        // new builder, so the test covers the whole path through serialised XML and not only the
        // DOM tree.
        Document doc = AHBaseUtils.createBlankDocument();
        doc.appendChild( XMLUtils.toElement( doc, report ) );
        StringWriter xml = new StringWriter();
        AHBaseUtils.transform( doc, new StreamResult( xml ) );
        Document read = AHBaseUtils.getDocumentBuilderFactory().newDocumentBuilder().parse( new InputSource( new StringReader( xml.toString() ) ) );
        ReportVO back = (ReportVO)XMLUtils.fromElement( read.getDocumentElement() );

        // Equality and hash code must both survive the trip. The later checks confirm that the
        // join was rebuilt as a new object whose links point back to it as owner, and that the
        // filter still has its two groups.
        assertEquals( report, back );
        assertEquals( report.hashCode(), back.hashCode() );
        JoinVO joinBack = ((JoinListVO)back.getUserChoices( PageType.VisualLinking )).getJoinList().get( 0 );
        assertNotSame( join, joinBack );
        assertSame( joinBack, joinBack.getLinks().get( 1 ).getOwner() );
        assertEquals( 2, ((FilterVO)back.getUserChoices( PageType.Filter )).getFilter().getSize() );
    }

    @Test
    public void filterGroupsAndFormula()
    {
        FilterVO filter = filter();
        assertEquals( 4, filter.getSize() );
        // Group sizes in order: the three NAME expressions share one group, and ID gets its own.
        assertEquals( Arrays.asList( 3, 1 ), filter.getFilter().getVOList().stream().map( g -> g.getSize() ).collect( Collectors.toList() ) );
        // Within the NAME group the two value conditions are joined by OR and the null check by
        // AND; the groups are then joined by AND.
        assertEquals( "((({C.NAME} startswith \"A\"\"b\") OR ({C.NAME} = \"Z\")) AND (not isnull({C.NAME})))"
                        + " AND (({C.ID} between 1 and 2.5))", filter.toFormulaString() );
        // An empty filter yields an empty string, not empty parentheses.
        assertEquals( "", new FilterVO().toFormulaString() );
    }

    @Test
    public void operators()
    {
        // Expected per type: type 8 starts with OP_TRUE and every other type with OP_EQUAL. Type
        // 11 has 15 operators, types 6, 7, 9, 10 and 15 have 9, and types 8, -10 and -1 have 4.
        for( int type : new int[] { 6, 7, 8, 9, 10, 11, 15, -10, -1 } )
        {
            Op[] ops = Op.getOperators( type );
            assertEquals( type == 8 ? Op.OP_TRUE : Op.OP_EQUAL, ops[0] );
            assertEquals( type == 11 ? 15 : type == 6 || type == 7 || type == 9 || type == 10 || type == 15 ? 9 : 4, ops.length );
        }
        assertEquals( 2, Op.OP_BETWEEN.getRequiredValueCount() );
        for( Op op : new Op[] { Op.OP_NULL, Op.OP_NOT_NULL, Op.OP_TRUE, Op.OP_FALSE } )
        {
            assertEquals( 0, op.getRequiredValueCount() );
        }
        assertEquals( 1, Op.OP_GREATER_THAN.getRequiredValueCount() );
        // Exactly twelve of all operators take one value.
        assertEquals( 12, Arrays.stream( Op.values() ).filter( op -> op.getRequiredValueCount() == 1 ).count() );
    }

    @Test
    public void sortTables()
    {
        // Five sources that differ in the case and presence of catalog, schema and alias; with the
        // flag false, the expected order is d, e, c, b, a.
        TableSourceVO a = new TableSourceVO( "cat2", "S1", "T", "b", 0 ), b = new TableSourceVO( "CAT1", "s2", "T", "a", 1 ),
                        c = new TableSourceVO( "cat1", "S2", "T", "c", 0 ), d = new TableSourceVO( null, "S1", "T", "z", 2 ),
                        e = new TableSourceVO( "cat1", "S2", "T", "B", 0 );
        List<TableSourceVO> list = new ArrayList<>( Arrays.asList( a, b, c, d, e ) );
        AHBaseUtils.sortTables( list, false );
        assertEquals( Arrays.asList( d, e, c, b, a ), list );
        // The second sort starts from the first result, and its expected order d, a, e, c, b puts
        // the S1 sources before the S2 ones.
        AHBaseUtils.sortTables( list, true );
        assertEquals( Arrays.asList( d, a, e, c, b ), list );
    }
}

package com.inet.adhoc.server;

import com.inet.adhoc.base.model.ChartVO;
import com.inet.adhoc.base.model.CrosstabProperties;
import com.inet.adhoc.base.model.CrosstabVO;
import com.inet.adhoc.base.model.DocumentVO;
import com.inet.adhoc.base.model.FieldVO;
import com.inet.adhoc.base.model.GroupVO;
import com.inet.adhoc.base.model.JoinListVO;
import com.inet.adhoc.base.model.JoinVO;
import com.inet.adhoc.base.model.Link;
import com.inet.adhoc.base.model.MailingLabelVO;
import com.inet.adhoc.base.model.ReportVO;
import com.inet.adhoc.base.model.SumVO;
import com.inet.adhoc.base.model.TableSourceVO;
import com.inet.adhoc.base.model.VOList;
import com.inet.adhoc.base.model.filter.Expr;
import com.inet.adhoc.base.model.filter.FilterVO;
import com.inet.adhoc.base.model.filter.Op;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.server.io.RequestHandlerImpl;
import com.inet.adhoc.server.visualdb.DatabaseReader;
import com.inet.report.engine.Engine;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Builds the engine report from the model of its handler: SQL over the linked tables with the filter
 * as WHERE (values as JDBC parameters) and the groups as ORDER BY, the fields, groups, sums,
 * crosstab, chart, mailing labels and document settings.
 */
public class RequestHandlerBuilder
{
    private static final String[] LINK_OPS = { "=", ">", ">=", "<", "<=", "<>" }, JOINS = { " INNER JOIN ", " LEFT OUTER JOIN ",
                    " RIGHT OUTER JOIN ", " FULL OUTER JOIN " };

    private RequestHandlerImpl handler;

    private DatabaseMetaData md;

    private String quote;

    /** the SELECT list: all fields of the table sources, then fields used but not shown */
    private final List<FieldVO> fields = new ArrayList<>();

    public void setRequestHandler( RequestHandlerImpl handler )
    {
        this.handler = handler;
    }

    public RequestHandlerImpl getRequestHandler()
    {
        return handler;
    }

    /**
     * @param con the connection the engine queries (RequestHandlerImpl.connect)
     * @return the engine report of the handler's model
     */
    public synchronized Engine build( Connection con ) throws SQLException
    {
        ReportVO m = handler.getModel();
        Locale locale = handler.getUserLocale();
        JoinListVO jl = (JoinListVO)m.getUserChoices( PageType.VisualLinking );
        if( jl == null || jl.getTableSourceList().isEmpty() )
        {
            throw new IllegalStateException( "No tables chosen" );
        }
        md = con.getMetaData();
        quote = md.getIdentifierQuoteString();
        fields.clear();
        for( TableSourceVO ts : jl.getTableSourceList() )
        {
            fields.addAll( DatabaseReader.getFields( con, ts ) );
        }
        int shown = fields.size();
        Engine e = new Engine( con );

        @SuppressWarnings( "unchecked" )
        VOList<GroupVO> gl = (VOList<GroupVO>)m.getUserChoices( PageType.Groups );
        List<GroupVO> groups = gl == null || gl.getVOList() == null ? new ArrayList<>() : gl.getVOList();
        StringBuilder order = new StringBuilder();
        boolean ordered = true;
        for( GroupVO g : groups )
        {
            int c = col( g.getField() );
            e.addGroup( c, g.getSortOrder().ordinal(), period( g ), interval( g ) );
            // the engine keeps the order of first appearance within an "original" group
            ordered &= g.getSortOrder() != GroupVO.SortOrder.Original;
            if( ordered )
            {
                order.append( order.length() == 0 ? " ORDER BY " : ", " ).append( c + 1 ).append( g.getSortOrder() == GroupVO.SortOrder.Descending ? " DESC" : " ASC" );
            }
        }
        @SuppressWarnings( "unchecked" )
        VOList<SumVO> sl = (VOList<SumVO>)m.getUserChoices( PageType.Summary );
        for( SumVO s : sl == null || sl.getVOList() == null ? new ArrayList<SumVO>() : sl.getVOList() )
        {
            int level = -1;
            for( int i = 0; s.getGroup() != null && i < groups.size() && level < 0; i++ )
            {
                level = same( groups.get( i ).getField(), s.getGroup().getField() ) ? i : -1;
            }
            e.addSum( s.getName(), s.getOperation().name(), col( s.getFirstField() ), s.getSecondField() == null ? -1 : col( s.getSecondField() ), s.getNth(), level );
        }
        CrosstabVO ct = (CrosstabVO)m.getUserChoices( PageType.Crosstab );
        if( ct != null )
        {
            for( GroupVO g : ct.getRows() )
            {
                e.addCrosstabRow( col( g.getField() ), g.getSortOrder().ordinal(), period( g ), interval( g ) );
            }
            for( GroupVO g : ct.getColumns() )
            {
                e.addCrosstabColumn( col( g.getField() ), g.getSortOrder().ordinal(), period( g ), interval( g ) );
            }
            for( SumVO s : ct.getSums() )
            {
                e.addCrosstabSum( s.getName(), s.getOperation().name(), col( s.getFirstField() ), s.getSecondField() == null ? -1 : col( s.getSecondField() ), s.getNth() );
            }
            for( String key : Arrays.asList( CrosstabProperties.SUPPRESS_IF_EMPTY, CrosstabProperties.SUPPRESS_TOTALS, CrosstabProperties.TOTALS_IN_HEADER ) )
            {
                CrosstabProperties p = ct.getCrosstabProperties( key );
                if( p != null )
                {
                    e.setCrosstabOption( key, p.isColumns(), p.isRows() );
                }
            }
        }
        ChartVO chart = (ChartVO)m.getUserChoices( PageType.Chart );
        if( chart != null && chart.getChartType() != null )
        {
            e.setChart( chart.getChartType().name(), chart.isHorizontal() );
        }
        MailingLabelVO label = (MailingLabelVO)m.getUserChoices( PageType.MailingLabel );
        if( label != null )
        {
            e.setMailingLabels( label.getWidth(), label.getHeight(), label.getHGap(), label.getVGap(), label.getMargins(), label.isRightDown() );
        }
        DocumentVO doc = (DocumentVO)m.getUserChoices( PageType.Document );
        doc = doc != null ? doc : new DocumentVO();
        e.setTitle( doc.getReportTitle( locale ) );
        e.setAuthor( doc.getAuthor() );
        e.setComment( doc.getComment( locale ) );
        e.setShowDate( doc.getDate() );
        e.setShowTime( doc.getTime() );
        e.setShowPageNumber( doc.getPageNumber() );
        e.setShowRecordNumber( doc.getRecordNumber() );

        List<Object> where = new ArrayList<>();
        FilterVO filter = (FilterVO)m.getUserChoices( PageType.Filter );
        String cond = filter == null ? "" : filter.toString( x -> condition( x, where ) );
        List<Object> params = new ArrayList<>();
        e.setSql( select( jl, cond, where, params ) + order, params );
        for( int i = 0; i < fields.size(); i++ )
        {
            e.addField( fields.get( i ).getDisplayName( m.isDataView() ), fields.get( i ).getValueType(), i < shown );
        }
        return e;
    }

    /**
     * The SELECT over the joined table sources. Without FULL OUTER JOIN in the database, a full join is
     * a UNION ALL: all full joins as left joins, then per full join its right join's rows without a partner.
     */
    private String select( JoinListVO jl, String cond, List<Object> where, List<Object> params ) throws SQLException
    {
        // each step joins the next table source to the ones before it: source, join type (-1 none), ON, a field of the left side
        List<Object[]> steps = new ArrayList<>();
        List<TableSourceVO> todo = new ArrayList<>( jl.getTableSourceList() );
        List<String> done = new ArrayList<>();
        while( !todo.isEmpty() )
        {
            TableSourceVO next = todo.get( 0 );
            for( TableSourceVO ts : todo )
            {
                if( !joins( jl, ts.getAlias(), done ).isEmpty() )
                {
                    next = ts;
                    break;
                }
            }
            int type = -1;
            StringBuilder on = new StringBuilder();
            FieldVO left = null;
            for( JoinVO j : joins( jl, next.getAlias(), done ) )
            {
                boolean flip = next.getAlias().equals( j.getSource() );
                type = type >= 0 ? type : flip && j.getJoinType() == 1 ? 2 : flip && j.getJoinType() == 2 ? 1 : j.getJoinType();
                for( Link l : j.getLinks() )
                {
                    on.append( on.length() > 0 ? " AND " : "" ).append( ref( l.getSourceField() ) ).append( ' ' ).append( LINK_OPS[l.getJoinOp()] )
                      .append( ' ' ).append( ref( l.getTargetField() ) );
                    left = left != null ? left : flip ? l.getTargetField() : l.getSourceField();
                }
            }
            steps.add( new Object[] { next, on.length() == 0 ? -1 : type, on.toString(), left } );
            done.add( next.getAlias() );
            todo.remove( next );
        }
        StringBuilder cols = new StringBuilder( "SELECT " );
        for( int i = 0; i < fields.size(); i++ )
        {
            cols.append( i > 0 ? ", " : "" ).append( ref( fields.get( i ) ) );
        }
        StringBuilder sql = new StringBuilder();
        boolean full = md.supportsFullOuterJoins();
        for( int b = -1; b < steps.size(); b++ )
        {
            if( b >= 0 && ( full || (int)steps.get( b )[1] != 3 ) )
            {
                continue;
            }
            String nullCheck = b >= 0 ? ref( (FieldVO)steps.get( b )[3] ) + " IS NULL" : null;
            sql.append( sql.length() > 0 ? " UNION ALL " : "" ).append( cols ).append( " FROM " );
            for( int i = 0; i < steps.size(); i++ )
            {
                Object[] s = steps.get( i );
                int type = (int)s[1] == 3 && !full ? ( i == b ? 2 : 1 ) : (int)s[1];
                sql.append( i == 0 ? "" : type < 0 ? " CROSS JOIN " : JOINS[type] ).append( source( (TableSourceVO)s[0], params ) );
                sql.append( type < 0 ? "" : " ON " + s[2] );
            }
            if( !cond.isEmpty() || nullCheck != null )
            {
                sql.append( " WHERE " ).append( cond.isEmpty() ? nullCheck : nullCheck == null ? cond : "(" + cond + ") AND " + nullCheck );
            }
            params.addAll( where );
        }
        return sql.toString();
    }

    /** the joins between the table source and the ones in done */
    private static List<JoinVO> joins( JoinListVO jl, String alias, List<String> done )
    {
        List<JoinVO> list = new ArrayList<>();
        for( JoinVO j : jl.getJoinList() )
        {
            if( ( alias.equals( j.getSource() ) && done.contains( j.getTarget() ) ) || ( alias.equals( j.getTarget() ) && done.contains( j.getSource() ) ) )
            {
                list.add( j );
            }
        }
        return list;
    }

    /** a table source in FROM; a procedure is called with its parameters as prompts */
    private String source( TableSourceVO ts, List<Object> params ) throws SQLException
    {
        StringBuilder sb = new StringBuilder();
        if( ts.getCatalog() != null && !ts.getCatalog().isEmpty() && md.supportsCatalogsInDataManipulation() )
        {
            sb.append( q( ts.getCatalog() ) ).append( '.' );
        }
        if( ts.getSchema() != null && !ts.getSchema().isEmpty() && md.supportsSchemasInDataManipulation() )
        {
            sb.append( q( ts.getSchema() ) ).append( '.' );
        }
        sb.append( q( ts.getName() ) );
        if( ts.getType() == TableSourceVO.TYPE_PROCEDURE )
        {
            sb.append( '(' );
            for( FieldVO p : DatabaseReader.getParameters( md, ts ) )
            {
                sb.append( sb.charAt( sb.length() - 1 ) == '(' ? "?" : ", ?" );
                params.add( new Engine.Prompt( p.getName(), p.getValueType(), null ) );
            }
            sb.append( ')' );
        }
        return sb.append( ' ' ).append( q( ts.getAlias() ) ).toString();
    }

    /** one filter expression with its values as parameters */
    private String condition( Expr x, List<Object> params )
    {
        String c = ref( x.getField() ), op;
        // an operator without values leaves them unread: they may be left over from another operator
        Object v1 = x.getOp().getRequiredValueCount() == 0 || x.getValue() == null ? null : value( x.getField(), x.getValue().getValue1() );
        switch( x.getOp() )
        {
            case OP_NULL:
                return c + " IS NULL";
            case OP_NOT_NULL:
                return c + " IS NOT NULL";
            case OP_TRUE:
            case OP_FALSE:
                params.add( x.getOp() == Op.OP_TRUE );
                return c + " = ?";
            case OP_BETWEEN:
                params.add( v1 );
                params.add( value( x.getField(), x.getValue().getValue2() ) );
                return c + " BETWEEN ? AND ?";
            case OP_CONTAINS:
            case OP_CONTAINS_NOT:
            case OP_STARTS_WITH:
            case OP_STARTS_WITH_NOT:
            case OP_ENDS_WITH:
            case OP_ENDS_WITH_NOT:
                String n = x.getOp().name(), s = String.valueOf( v1 ).replace( "!", "!!" ).replace( "%", "!%" ).replace( "_", "!_" );
                params.add( ( n.contains( "STARTS" ) ? "" : "%" ) + s + ( n.contains( "ENDS" ) ? "" : "%" ) );
                return c + ( n.endsWith( "NOT" ) ? " NOT" : "" ) + " LIKE ? ESCAPE '!'";
            case OP_EQUAL:
                op = "=";
                break;
            case OP_NOT_EQUAL:
                op = "<>";
                break;
            case OP_GREATER:
                op = ">";
                break;
            case OP_GREATER_THAN:
                op = ">=";
                break;
            case OP_LESS:
                op = "<";
                break;
            default:
                op = "<=";
        }
        params.add( v1 );
        return c + ' ' + op + " ?";
    }

    /** a filter value as a parameter of the field's type: number texts as numbers, dates as SQL dates, times or timestamps */
    private static Object value( FieldVO f, Object v )
    {
        int t = f.getValueType();
        if( v instanceof java.util.Date && !( v instanceof java.sql.Date || v instanceof Time || v instanceof Timestamp ) )
        {
            long ms = ( (java.util.Date)v ).getTime();
            return t == 9 ? new java.sql.Date( ms ) : t == 10 ? new Time( ms ) : new Timestamp( ms );
        }
        return v instanceof String && ( t == 6 || t == 7 ) ? new BigDecimal( ( (String)v ).trim() ) : v;
    }

    private static String period( GroupVO g )
    {
        return g.containsDateTimeField() && g.getGroupingByTimePeriod() != null ? g.getGroupingByTimePeriod().name() : null;
    }

    private static String interval( GroupVO g )
    {
        return g.getIntervalType() == null ? null : g.getIntervalType().name();
    }

    /** the index of the field in the SELECT list; a field not there is added, not shown */
    private int col( FieldVO f )
    {
        for( int i = 0; i < fields.size(); i++ )
        {
            if( same( fields.get( i ), f ) )
            {
                return i;
            }
        }
        fields.add( f );
        return fields.size() - 1;
    }

    private static boolean same( FieldVO a, FieldVO b )
    {
        return a.getTableSourceName().equals( b.getTableSourceName() ) && a.getName().equals( b.getName() );
    }

    private String ref( FieldVO f )
    {
        return q( f.getTableSourceName() ) + '.' + q( f.getName() );
    }

    private String q( String name )
    {
        return DatabaseReader.quote( name, quote );
    }
}

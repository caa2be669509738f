/*
 * Turns a handler's ReportVO into an engine report. It reads the fields of the chosen table
 * sources through the connection, registers groups, sums, crosstab, chart, mailing labels and
 * document settings on the Engine, and finally sets one SQL statement with its JDBC parameters.
 * The fields list is state shared by build, columnIndex and select: it starts with every field of
 * the table sources, and any group, sum or crosstab field not among them is appended as a hidden
 * column. That is why build makes its engine calls before select writes the SELECT list.
 * setRequestHandler must be called before build, which is synchronized because metaData, quote and
 * fields are instance state.
 */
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
    /**
     * Indexed by Link.getJoinOp(), so for example op 2 gives ">=".
     */
    private static final String[] LINK_OPS = { "=", ">", ">=", "<", "<=", "<>" };

    /**
     * Indexed by join type: 0 inner, 1 left, 2 right, 3 full. select swaps 1 and 2 when a join is
     * reached from its target side, and rewrites 3 when the database lacks full joins.
     */
    private static final String[] JOINS = { " INNER JOIN ", " LEFT OUTER JOIN ", " RIGHT OUTER JOIN ", " FULL OUTER JOIN " };

    private RequestHandlerImpl handler;

    /**
     * Metadata of the connection of the current build; select and source ask it about catalog,
     * schema and full join support.
     */
    private DatabaseMetaData metaData;

    /**
     * Identifier quote string of the current connection, read at each build and used by quoteName.
     */
    private String quote;

    /** the SELECT list: all fields of the table sources, then fields used but not shown */
    private final List<FieldVO> fields = new ArrayList<>();

    /** Sets the handler whose model is built. */
    public void setRequestHandler( RequestHandlerImpl handler )
    {
        this.handler = handler;
    }

    /** Returns the handler whose model is built. */
    public RequestHandlerImpl getRequestHandler()
    {
        return handler;
    }

    /**
     * @param connection the connection the engine queries (RequestHandlerImpl.connect)
     * @return the engine report of the handler's model
     */
    public synchronized Engine build( Connection connection ) throws SQLException
    {
        ReportVO model = handler.getModel();
        Locale locale = handler.getUserLocale();
        JoinListVO joinList = (JoinListVO)model.getUserChoices( PageType.VisualLinking );
        // With no tables there is nothing to select from, so build fails before it touches the
        // connection.
        if( joinList == null || joinList.getTableSourceList().isEmpty() )
        {
            throw new IllegalStateException( "No tables chosen" );
        }
        metaData = connection.getMetaData();
        quote = metaData.getIdentifierQuoteString();
        // Cleared so that a later build on the same builder does not keep hidden columns added for
        // an earlier model.
        fields.clear();
        for( TableSourceVO tableSource : joinList.getTableSourceList() )
        {
            fields.addAll( DatabaseReader.getFields( connection, tableSource ) );
        }
        // Indexes below shown are the table sources' own fields. Indexes from shown on are columns
        // appended later by columnIndex, which addField receives as not shown.
        int shown = fields.size();
        Engine engine = new Engine( connection );

        @SuppressWarnings( "unchecked" )
        VOList<GroupVO> groupList = (VOList<GroupVO>)model.getUserChoices( PageType.Groups );
        List<GroupVO> groups = groupList == null || groupList.getVOList() == null ? new ArrayList<>() : groupList.getVOList();
        StringBuilder order = new StringBuilder();
        // ordered stays true only while every group so far is sorted. From the first Original
        // group on, no ORDER BY term is added for it or for any later group, since the database
        // would otherwise reorder the rows the engine must keep in their first appearance.
        boolean ordered = true;
        for( GroupVO group : groups )
        {
            int column = columnIndex( group.getField() );
            engine.addGroup( column, group.getSortOrder().ordinal(), period( group ), interval( group ) );
            // the engine keeps the order of first appearance within an "original" group
            ordered &= group.getSortOrder() != GroupVO.SortOrder.Original;
            if( ordered )
            {
                // ORDER BY uses 1-based SELECT positions. For example, an ascending group on
                // column 0 and then a descending group on column 3 give " ORDER BY 1 ASC, 4 DESC".
                order.append( order.length() == 0 ? " ORDER BY " : ", " ).append( column + 1 ).append( group.getSortOrder() == GroupVO.SortOrder.Descending ? " DESC" : " ASC" );
            }
        }
        @SuppressWarnings( "unchecked" )
        VOList<SumVO> sumList = (VOList<SumVO>)model.getUserChoices( PageType.Summary );
        for( SumVO sum : sumList == null || sumList.getVOList() == null ? new ArrayList<SumVO>() : sumList.getVOList() )
        {
            // level is the index of the first group on the same field as the sum's group. It stays
            // -1 for a sum without a group or when no group matches, and the loop stops at the
            // first match. With groups on A and B, a sum grouped by B gets level 1.
            int level = -1;
            for( int i = 0; sum.getGroup() != null && i < groups.size() && level < 0; i++ )
            {
                level = same( groups.get( i ).getField(), sum.getGroup().getField() ) ? i : -1;
            }
            // A sum without a second field passes column -1.
            engine.addSum( sum.getName(), sum.getOperation().name(), columnIndex( sum.getFirstField() ), sum.getSecondField() == null ? -1 : columnIndex( sum.getSecondField() ), sum.getNth(), level );
        }
        CrosstabVO crosstab = (CrosstabVO)model.getUserChoices( PageType.Crosstab );
        if( crosstab != null )
        {
            for( GroupVO group : crosstab.getRows() )
            {
                engine.addCrosstabRow( columnIndex( group.getField() ), group.getSortOrder().ordinal(), period( group ), interval( group ) );
            }
            for( GroupVO group : crosstab.getColumns() )
            {
                engine.addCrosstabColumn( columnIndex( group.getField() ), group.getSortOrder().ordinal(), period( group ), interval( group ) );
            }
            for( SumVO sum : crosstab.getSums() )
            {
                engine.addCrosstabSum( sum.getName(), sum.getOperation().name(), columnIndex( sum.getFirstField() ), sum.getSecondField() == null ? -1 : columnIndex( sum.getSecondField() ), sum.getNth() );
            }
            // Only these three crosstab options are forwarded, each one only when the crosstab
            // holds properties for it.
            for( String key : Arrays.asList( CrosstabProperties.SUPPRESS_IF_EMPTY, CrosstabProperties.SUPPRESS_TOTALS, CrosstabProperties.TOTALS_IN_HEADER ) )
            {
                CrosstabProperties properties = crosstab.getCrosstabProperties( key );
                if( properties != null )
                {
                    engine.setCrosstabOption( key, properties.isColumns(), properties.isRows() );
                }
            }
        }
        ChartVO chart = (ChartVO)model.getUserChoices( PageType.Chart );
        if( chart != null && chart.getChartType() != null )
        {
            engine.setChart( chart.getChartType().name(), chart.isHorizontal() );
        }
        MailingLabelVO label = (MailingLabelVO)model.getUserChoices( PageType.MailingLabel );
        if( label != null )
        {
            engine.setMailingLabels( label.getWidth(), label.getHeight(), label.getHGap(), label.getVGap(), label.getMargins(), label.isRightDown() );
        }
        DocumentVO document = (DocumentVO)model.getUserChoices( PageType.Document );
        // Without document choices, a default DocumentVO supplies the title, author and show
        // flags.
        document = document != null ? document : new DocumentVO();
        engine.setTitle( document.getReportTitle( locale ) );
        engine.setAuthor( document.getAuthor() );
        engine.setComment( document.getComment( locale ) );
        engine.setShowDate( document.getDate() );
        engine.setShowTime( document.getTime() );
        engine.setShowPageNumber( document.getPageNumber() );
        engine.setShowRecordNumber( document.getRecordNumber() );

        // where is filled by condition while the filter text is built, in the same order as the
        // "?" marks it writes. It must therefore be complete before select copies it into params.
        List<Object> where = new ArrayList<>();
        FilterVO filter = (FilterVO)model.getUserChoices( PageType.Filter );
        String filterCondition = filter == null ? "" : filter.toString( expr -> condition( expr, where ) );
        List<Object> params = new ArrayList<>();
        // The ORDER BY goes after the whole statement, so with UNION ALL parts it sorts the
        // combined rows.
        engine.setSql( select( joinList, filterCondition, where, params ) + order, params );
        for( int i = 0; i < fields.size(); i++ )
        {
            // Every field, the hidden ones included, becomes an engine field in SELECT order, so
            // engine columns match the SQL columns.
            engine.addField( fields.get( i ).getDisplayName( model.isDataView() ), fields.get( i ).getValueType(), i < shown );
        }
        return engine;
    }

    /**
     * The SELECT over the joined table sources. Without FULL OUTER JOIN in the database, a full join is
     * a UNION ALL: all full joins as left joins, then per full join its right join's rows without a partner.
     */
    private String select( JoinListVO joinList, String filterCondition, List<Object> where, List<Object> params ) throws SQLException
    {
        // each step joins the next table source to the ones before it: source, join type (-1 none), ON, a field of the left side
        List<Object[]> steps = new ArrayList<>();
        // A source is placed once it is joined, so done always holds the aliases already in the
        // FROM.
        List<TableSourceVO> todo = new ArrayList<>( joinList.getTableSourceList() );
        List<String> done = new ArrayList<>();
        while( !todo.isEmpty() )
        {
            // next is the first remaining source that has a join to a placed one, else the first
            // remaining source. Joined sources thus follow each other, and an unlinked source is
            // added by CROSS JOIN.
            TableSourceVO next = todo.get( 0 );
            for( TableSourceVO tableSource : todo )
            {
                if( !joins( joinList, tableSource.getAlias(), done ).isEmpty() )
                {
                    next = tableSource;
                    break;
                }
            }
            int type = -1;
            StringBuilder on = new StringBuilder();
            FieldVO left = null;
            for( JoinVO join : joins( joinList, next.getAlias(), done ) )
            {
                // flip is true when next is the join's source, so its target is the side already
                // placed.
                boolean flip = next.getAlias().equals( join.getSource() );
                if( type < 0 )
                {
                    // joined from its target side, a left join is a right join and the other way round
                    type = join.getJoinType();
                    if( flip && type == 1 )
                    {
                        type = 2;
                    }
                    else if( flip && type == 2 )
                    {
                        type = 1;
                    }
                }
                // All links of all joins to placed sources are combined with AND. left is the
                // first link's field on the placed side, which is null in the rows that a right
                // join adds without a partner.
                for( Link link : join.getLinks() )
                {
                    on.append( on.length() > 0 ? " AND " : "" ).append( qualifiedName( link.getSourceField() ) ).append( ' ' ).append( LINK_OPS[link.getJoinOp()] )
                      .append( ' ' ).append( qualifiedName( link.getTargetField() ) );
                    if( left == null )
                    {
                        left = flip ? link.getTargetField() : link.getSourceField();
                    }
                }
            }
            // Without any link the step gets type -1 even if a join exists, so it becomes a CROSS
            // JOIN without ON; the first step always has type -1.
            steps.add( new Object[] { next, on.length() == 0 ? -1 : type, on.toString(), left } );
            done.add( next.getAlias() );
            todo.remove( next );
        }
        StringBuilder selectList = new StringBuilder( "SELECT " );
        for( int i = 0; i < fields.size(); i++ )
        {
            selectList.append( i > 0 ? ", " : "" ).append( qualifiedName( fields.get( i ) ) );
        }
        StringBuilder sql = new StringBuilder();
        // When full is false, each step of type 3 adds one UNION ALL part. For A full joined to B:
        // part one is A LEFT OUTER JOIN B, and part two is A RIGHT OUTER JOIN B WHERE the A field
        // IS NULL, which adds B's rows without a partner once.
        boolean full = metaData.supportsFullOuterJoins();
        // -1 the select of all steps, else the index of the full join whose right join's rows without a partner are selected
        for( int fullStep = -1; fullStep < steps.size(); fullStep++ )
        {
            String nullCheck = null;
            if( fullStep >= 0 )
            {
                Object[] step = steps.get( fullStep );
                int stepType = (int)step[1];
                FieldVO stepLeft = (FieldVO)step[3];
                // No extra part is needed when the database has full joins or the step is not a
                // full join.
                if( full || stepType != 3 )
                {
                    continue;
                }
                nullCheck = qualifiedName( stepLeft ) + " IS NULL";
            }
            // Each part repeats the complete SELECT list, so the column positions in the ORDER BY
            // hold for the union.
            sql.append( sql.length() > 0 ? " UNION ALL " : "" ).append( selectList ).append( " FROM " );
            for( int i = 0; i < steps.size(); i++ )
            {
                Object[] step = steps.get( i );
                TableSourceVO stepSource = (TableSourceVO)step[0];
                int stepType = (int)step[1];
                String stepOn = (String)step[2];
                if( stepType == 3 && !full )
                {
                    // In the part of this full step the step becomes a right join, and in every
                    // other part a left join.
                    stepType = i == fullStep ? 2 : 1;
                }
                if( i > 0 )
                {
                    // The first step has no join keyword before it.
                    sql.append( stepType < 0 ? " CROSS JOIN " : JOINS[stepType] );
                }
                sql.append( source( stepSource, params ) );
                sql.append( stepType < 0 ? "" : " ON " + stepOn );
            }
            if( nullCheck == null )
            {
                sql.append( filterCondition.isEmpty() ? "" : " WHERE " + filterCondition );
            }
            else
            {
                // The filter is put in parentheses so that an OR inside it cannot bind past the
                // null check.
                sql.append( " WHERE " ).append( filterCondition.isEmpty() ? nullCheck : "(" + filterCondition + ") AND " + nullCheck );
            }
            // Every part repeats the filter's "?" marks. where is therefore appended once per
            // part, after any procedure prompts that source added for the FROM of this part.
            params.addAll( where );
        }
        return sql.toString();
    }

    /** the joins between the table source and the ones in done */
    private static List<JoinVO> joins( JoinListVO joinList, String alias, List<String> done )
    {
        List<JoinVO> list = new ArrayList<>();
        for( JoinVO join : joinList.getJoinList() )
        {
            // A join counts in either direction: the alias as source with its target placed, or
            // the alias as target with its source placed.
            if( ( alias.equals( join.getSource() ) && done.contains( join.getTarget() ) ) || ( alias.equals( join.getTarget() ) && done.contains( join.getSource() ) ) )
            {
                list.add( join );
            }
        }
        return list;
    }

    /** a table source in FROM; a procedure is called with its parameters as prompts */
    private String source( TableSourceVO tableSource, List<Object> params ) throws SQLException
    {
        StringBuilder sql = new StringBuilder();
        // A catalog or schema prefix is written only when it is set and the database accepts it in
        // data manipulation statements.
        if( tableSource.getCatalog() != null && !tableSource.getCatalog().isEmpty() && metaData.supportsCatalogsInDataManipulation() )
        {
            sql.append( quoteName( tableSource.getCatalog() ) ).append( '.' );
        }
        if( tableSource.getSchema() != null && !tableSource.getSchema().isEmpty() && metaData.supportsSchemasInDataManipulation() )
        {
            sql.append( quoteName( tableSource.getSchema() ) ).append( '.' );
        }
        sql.append( quoteName( tableSource.getName() ) );
        if( tableSource.getType() == TableSourceVO.TYPE_PROCEDURE )
        {
            sql.append( '(' );
            // A procedure gets one "?" per parameter that DatabaseReader reports. Each is bound by
            // an Engine.Prompt with a null value and added to params in FROM order, before the
            // WHERE values of the same part.
            for( FieldVO parameter : DatabaseReader.getParameters( metaData, tableSource ) )
            {
                // The first "?" follows the opening parenthesis without a comma.
                sql.append( sql.charAt( sql.length() - 1 ) == '(' ? "?" : ", ?" );
                params.add( new Engine.Prompt( parameter.getName(), parameter.getValueType(), null ) );
            }
            sql.append( ')' );
        }
        return sql.append( ' ' ).append( quoteName( tableSource.getAlias() ) ).toString();
    }

    /** one filter expression with its values as parameters */
    private String condition( Expr expr, List<Object> params )
    {
        String column = qualifiedName( expr.getField() );
        String operator;
        // an operator without values leaves them unread: they may be left over from another operator
        Object value1 = expr.getOp().getRequiredValueCount() == 0 || expr.getValue() == null ? null : value( expr.getField(), expr.getValue().getValue1() );
        switch( expr.getOp() )
        {
            case OP_NULL:
                return column + " IS NULL";
            case OP_NOT_NULL:
                return column + " IS NOT NULL";
            case OP_TRUE:
            case OP_FALSE:
                // OP_TRUE binds true and OP_FALSE binds false against the same "= ?".
                params.add( expr.getOp() == Op.OP_TRUE );
                return column + " = ?";
            case OP_BETWEEN:
                params.add( value1 );
                params.add( value( expr.getField(), expr.getValue().getValue2() ) );
                return column + " BETWEEN ? AND ?";
            case OP_CONTAINS:
            case OP_CONTAINS_NOT:
            case OP_STARTS_WITH:
            case OP_STARTS_WITH_NOT:
            case OP_ENDS_WITH:
            case OP_ENDS_WITH_NOT:
                String name = expr.getOp().name();
                // "!" is escaped first, so the escapes added for "%" and "_" are not doubled. For
                // example, the text a_b%c becomes a!_b!%c.
                String escaped = String.valueOf( value1 ).replace( "!", "!!" ).replace( "%", "!%" ).replace( "_", "!_" );
                // Only STARTS omits the leading "%" and only ENDS omits the trailing one. So
                // CONTAINS "a_b" binds %a!_b%, and STARTS_WITH "a_b" binds a!_b%.
                params.add( ( name.contains( "STARTS" ) ? "" : "%" ) + escaped + ( name.contains( "ENDS" ) ? "" : "%" ) );
                return column + ( name.endsWith( "NOT" ) ? " NOT" : "" ) + " LIKE ? ESCAPE '!'";
            case OP_EQUAL:
                operator = "=";
                break;
            case OP_NOT_EQUAL:
                operator = "<>";
                break;
            case OP_GREATER:
                operator = ">";
                break;
            case OP_GREATER_THAN:
                operator = ">=";
                break;
            case OP_LESS:
                operator = "<";
                break;
            // Every op not listed above falls to "<=".
            default:
                operator = "<=";
        }
        params.add( value1 );
        return column + ' ' + operator + " ?";
    }

    /** a filter value as a parameter of the field's type: number texts as numbers, dates as SQL dates, times or timestamps */
    private static Object value( FieldVO field, Object value )
    {
        int type = field.getValueType();
        // Only a plain java.util.Date is converted; the SQL date, time and timestamp classes pass
        // unchanged.
        if( value instanceof java.util.Date && !( value instanceof java.sql.Date || value instanceof Time || value instanceof Timestamp ) )
        {
            long millis = ( (java.util.Date)value ).getTime();
            switch( type )
            {
                // Value type 9 binds a java.sql.Date, type 10 a Time, and any other type a
                // Timestamp, all built from the same milliseconds.
                case 9:
                    return new java.sql.Date( millis );
                case 10:
                    return new Time( millis );
                default:
                    return new Timestamp( millis );
            }
        }
        // For value types 6 and 7 a String is trimmed and parsed as a BigDecimal, so " 12.50 "
        // binds 12.50. A text that is not a number throws NumberFormatException.
        return value instanceof String && ( type == 6 || type == 7 ) ? new BigDecimal( ( (String)value ).trim() ) : value;
    }

    /** the time period a group on a date/time field groups by, else null */
    private static String period( GroupVO group )
    {
        // A time period is passed only when the group's field is a date or time field and a period
        // is set.
        return group.containsDateTimeField() && group.getGroupingByTimePeriod() != null ? group.getGroupingByTimePeriod().name() : null;
    }

    /** the interval type of the group, null if none */
    private static String interval( GroupVO group )
    {
        return group.getIntervalType() == null ? null : group.getIntervalType().name();
    }

    /** the index of the field in the SELECT list; a field not there is added, not shown */
    private int columnIndex( FieldVO field )
    {
        // Linear search by table source name and field name. A field not found is appended, which
        // extends the SELECT list that select writes later and gives the field an index at or
        // after shown. With 5 fields, a group on an unlisted field returns 5.
        for( int i = 0; i < fields.size(); i++ )
        {
            if( same( fields.get( i ), field ) )
            {
                return i;
            }
        }
        fields.add( field );
        return fields.size() - 1;
    }

    /** true if both are the same field of the same table source */
    private static boolean same( FieldVO first, FieldVO second )
    {
        // Only the table source name and the field name are compared, so two different FieldVO
        // objects with equal names count as one column.
        return first.getTableSourceName().equals( second.getTableSourceName() ) && first.getName().equals( second.getName() );
    }

    /** the field as quoted table source alias, dot, quoted field name */
    private String qualifiedName( FieldVO field )
    {
        return quoteName( field.getTableSourceName() ) + '.' + quoteName( field.getName() );
    }

    /** the name quoted with the database's identifier quote */
    private String quoteName( String name )
    {
        // DatabaseReader.quote is given the quote string read from the current connection's
        // metadata.
        return DatabaseReader.quote( name, quote );
    }
}

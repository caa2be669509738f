// Stand-in for the reporting engine: runs the report's SQL over JDBC, computes groups, sums,
// crosstab and chart values from the rows, lays the report out as plain text pages and exports them.
package com.inet.report.engine;

import java.awt.Insets;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

/**
 * One report: SQL, fields, document settings, groups, sums, crosstab, chart, mailing labels.
 * Columns are 0-based indexes into the SELECT list.
 */
public class Engine
{
    /** characters per line and lines per page: A4 in Courier 8pt on a 10pt grid, 0.5" margins */
    static final int W = 108, L = 76;

    static final List<String> PERIODS = Arrays.asList( "year", "quarter", "month", "week", "day", "hour", "minute", "second" );

    static final List<String> OPS = Arrays.asList( "sum", "average", "count", "distinctcount", "maximum", "minimum", "nthlargest", "nthsmallest",
                    "weightedaverage" );

    private static final DateTimeFormatter DT = DateTimeFormatter.ofPattern( "yyyy-MM-dd HH:mm:ss" ), TM = DateTimeFormatter.ofPattern( "HH:mm:ss" );

    private final Connection connection;
    private String sql;
    private List<?> params = new ArrayList<>();
    private final List<String> labels = new ArrayList<>();
    private final List<Integer> types = new ArrayList<>();
    private final List<Boolean> visible = new ArrayList<>();
    private final List<Group> groups = new ArrayList<>(), ctRows = new ArrayList<>(), ctCols = new ArrayList<>();
    private final List<Sum> sums = new ArrayList<>(), ctSums = new ArrayList<>();
    /** suppress empty columns/rows, suppress total column/row, total column/row first */
    private final boolean[] ctOpt = new boolean[6];
    private String title, author, comment, chartType;
    private boolean showDate, showTime, showPageNumber, showRecordNumber, chartHorizontal, labelRightDown;
    /** width, height, hGap, vGap, top, left, bottom, right in twips; null: no mailing labels */
    private int[] label;

    /** A value the report asks the user for; stands in a parameter list of {@link #setSql}. */
    public static class Prompt
    {
        private final String name;
        private final int valueType;
        private final List<?> defaultValues;

        public Prompt( String name, int valueType, List<?> defaultValues )
        {
            this.name = name;
            this.valueType = valueType;
            this.defaultValues = defaultValues == null ? Collections.emptyList() : defaultValues;
        }

        public String getName()
        {
            return name;
        }

        public int getValueType()
        {
            return valueType;
        }

        public List<?> getDefaultValues()
        {
            return defaultValues;
        }

        /** the text of a prompt property as a value of the prompt's type; null if missing or not readable */
        Object convert( String s )
        {
            if( s == null )
            {
                return null;
            }
            String t = s.trim();
            try
            {
                switch( valueType )
                {
                    case 6:
                    case 7:
                        return new BigDecimal( t );
                    case 8:
                        return t.equalsIgnoreCase( "true" ) ? Boolean.TRUE : t.equalsIgnoreCase( "false" ) ? Boolean.FALSE : null;
                    case 9:
                        return java.sql.Date.valueOf( t.length() > 10 ? t.substring( 0, 10 ) : t );
                    case 10:
                        return Time.valueOf( t.length() == 5 ? t + ":00" : t );
                    case 15:
                        t = t.replace( 'T', ' ' );
                        return Timestamp.valueOf( t.length() == 10 ? t + " 00:00:00" : t.length() == 16 ? t + ":00" : t );
                    default:
                        return s;
                }
            }
            catch( IllegalArgumentException e )
            {
                return null;
            }
        }
    }

    /** Thrown by {@link Engine#execute} when prompt values are missing. */
    public static class PromptsRequiredException extends Exception
    {
        private final List<Prompt> prompts;

        PromptsRequiredException( List<Prompt> prompts )
        {
            super( "prompt values required" );
            this.prompts = prompts;
        }

        public List<Prompt> getPrompts()
        {
            return prompts;
        }
    }

    static class Group
    {
        int column, order, period;
        boolean end;
    }

    static class Sum
    {
        String name, op;
        int column, second, nth, level;
    }

    /** one row of the laid out report; kinds: I info, T caption, B blank, H header, G group, D detail, S sum, X table */
    static class Band
    {
        final char kind;
        final int level, block;
        final Object[] cells;

        Band( char kind, int level, int block, Object... cells )
        {
            this.kind = kind;
            this.level = level;
            this.block = block;
            this.cells = cells;
        }
    }

    /** @param connection opened by the caller, not closed here */
    public Engine( Connection connection )
    {
        this.connection = connection;
    }

    /** @param params JDBC parameter values in order; a {@link Prompt} stands for the value of that prompt */
    public void setSql( String sql, List<?> params )
    {
        this.sql = sql;
        this.params = params == null ? new ArrayList<>() : params;
    }

    public void addField( String label, int valueType )
    {
        addField( label, valueType, true );
    }

    /** the next SELECT column; only visible fields are detail columns */
    public void addField( String label, int valueType, boolean visible )
    {
        labels.add( label );
        types.add( valueType );
        this.visible.add( visible );
    }

    public void setTitle( String title )
    {
        this.title = title;
    }

    public void setAuthor( String author )
    {
        this.author = author;
    }

    public void setComment( String comment )
    {
        this.comment = comment;
    }

    public void setShowDate( boolean show )
    {
        showDate = show;
    }

    public void setShowTime( boolean show )
    {
        showTime = show;
    }

    public void setShowPageNumber( boolean show )
    {
        showPageNumber = show;
    }

    public void setShowRecordNumber( boolean show )
    {
        showRecordNumber = show;
    }

    /**
     * @param sortOrder 0 ascending, 1 descending, 2 original (order of first appearance)
     * @param timePeriod null or Year, Quarter, Month, Week, Day, Hour, Minute, Second
     * @param intervalType labels a period group by its end when it contains "end", else by its start
     */
    public void addGroup( int column, int sortOrder, String timePeriod, String intervalType )
    {
        groups.add( group( column, sortOrder, timePeriod, intervalType ) );
    }

    /** @param groupLevel index of a group: only in its footers; -1: in every group footer and as grand total */
    public void addSum( String name, String operation, int column, int secondColumn, int nth, int groupLevel )
    {
        sums.add( sum( name, operation, column, secondColumn, nth, groupLevel ) );
    }

    public void addCrosstabRow( int column, int sortOrder, String timePeriod, String intervalType )
    {
        ctRows.add( group( column, sortOrder, timePeriod, intervalType ) );
    }

    public void addCrosstabColumn( int column, int sortOrder, String timePeriod, String intervalType )
    {
        ctCols.add( group( column, sortOrder, timePeriod, intervalType ) );
    }

    public void addCrosstabSum( String name, String operation, int column, int secondColumn, int nth )
    {
        ctSums.add( sum( name, operation, column, secondColumn, nth, -1 ) );
    }

    /**
     * @param key SUPPRESS_IF_EMPTY (drop columns / rows without values), SUPPRESS_TOTALS (no total column / total row),
     *            TOTALS_IN_HEADER (total column left / total row on top)
     */
    public void setCrosstabOption( String key, boolean columns, boolean rows )
    {
        int i = Arrays.asList( "SUPPRESS_IF_EMPTY", "SUPPRESS_TOTALS", "TOTALS_IN_HEADER" ).indexOf( key );
        if( i < 0 )
        {
            throw new IllegalArgumentException( "unknown crosstab option " + key );
        }
        ctOpt[2 * i] = columns;
        ctOpt[2 * i + 1] = rows;
    }

    /** @param type a chart type name; null: no chart */
    public void setChart( String type, boolean horizontal )
    {
        chartType = type;
        chartHorizontal = horizontal;
    }

    /** sizes in twips; rightDown: fill a row of labels first, else a column */
    public void setMailingLabels( int width, int height, int hGap, int vGap, Insets margins, boolean rightDown )
    {
        label = new int[] { Math.max( 1, width ), Math.max( 1, height ), hGap, vGap, margins.top, margins.left, margins.bottom, margins.right };
        labelRightDown = rightDown;
    }

    private static Group group( int column, int sortOrder, String timePeriod, String intervalType )
    {
        Group g = new Group();
        g.column = column;
        g.order = sortOrder;
        g.period = timePeriod == null ? -1 : PERIODS.indexOf( timePeriod.replace( "_", "" ).toLowerCase() );
        g.end = intervalType != null && intervalType.toLowerCase().contains( "end" );
        return g;
    }

    private static Sum sum( String name, String operation, int column, int secondColumn, int nth, int groupLevel )
    {
        Sum s = new Sum();
        s.op = operation.replace( "_", "" ).replace( " ", "" ).toLowerCase();
        if( !OPS.contains( s.op ) )
        {
            throw new IllegalArgumentException( "unknown sum operation " + operation );
        }
        s.name = name != null ? name : operation;
        s.column = column;
        s.second = secondColumn;
        s.nth = nth;
        s.level = groupLevel;
        return s;
    }

    /**
     * Runs the query and lays out and exports the report.
     * @param props export_fmt, delimiter, page, pagelimit, background and prompt&lt;Name&gt; values
     */
    public Result execute( Properties props ) throws SQLException, IOException, PromptsRequiredException
    {
        Map<String, Prompt> missing = new LinkedHashMap<>();
        List<Object> values = new ArrayList<>();
        for( Object p : params )
        {
            if( p instanceof Prompt )
            {
                Prompt pr = (Prompt)p;
                p = pr.convert( props.getProperty( "prompt" + pr.name ) );
                if( p == null )
                {
                    missing.put( pr.name, pr );
                }
            }
            values.add( p );
        }
        if( !missing.isEmpty() )
        {
            throw new PromptsRequiredException( new ArrayList<>( missing.values() ) );
        }
        List<Object[]> data = query( values );

        // group keys per row; a stable sort by them keeps the SQL order inside a group
        List<List<Object>> keys = new ArrayList<>();
        List<Integer> idx = new ArrayList<>();
        for( Object[] r : data )
        {
            idx.add( keys.size() );
            keys.add( keys( groups, r ) );
        }
        Comparator<List<Object>> c = order( groups, keys );
        idx.sort( ( i, j ) -> c.compare( keys.get( i ), keys.get( j ) ) );
        List<Object[]> sorted = new ArrayList<>();
        for( int i : idx )
        {
            sorted.add( data.get( i ) );
        }

        List<Band> bands = new ArrayList<>();
        if( author != null && !author.isEmpty() )
        {
            bands.add( new Band( 'I', 0, 0, "Author: " + author ) );
        }
        if( comment != null && !comment.isEmpty() )
        {
            bands.add( new Band( 'I', 0, 0, comment ) );
        }
        if( !bands.isEmpty() )
        {
            bands.add( new Band( 'I', 0, 0, "" ) );
        }
        if( chartType != null )
        {
            chart( sorted, bands );
        }
        if( !ctRows.isEmpty() || !ctCols.isEmpty() || !ctSums.isEmpty() )
        {
            crosstab( data, bands );
        }
        details( sorted, idx, keys, bands );

        LocalDateTime now = LocalDateTime.now();
        String stamp = ( showDate ? now.toLocalDate().toString() : "" ) + ( showDate && showTime ? " " : "" ) + ( showTime ? now.format( TM ) : "" );
        boolean head = ( title != null && !title.isEmpty() ) || !stamp.isEmpty(), foot = showPageNumber;
        List<List<String>> pages = new ArrayList<>();
        if( label != null )
        {
            labels( sorted, pages );
            head = foot = false;
        }
        else
        {
            List<String> lines = lines( bands );
            int n = L - ( head ? 2 : 0 ) - ( foot ? 2 : 0 );
            for( int i = 0; i == 0 || i < lines.size(); i += n )
            {
                pages.add( new ArrayList<>( lines.subList( i, Math.min( lines.size(), i + n ) ) ) );
            }
        }
        int limit = Integer.parseInt( props.getProperty( "pagelimit", "0" ).trim() );
        boolean limited = limit > 0 && pages.size() > limit;
        if( limited )
        {
            pages.subList( limit, pages.size() ).clear();
        }
        for( int i = 0; i < pages.size(); i++ )
        {
            List<String> pg = pages.get( i );
            if( head )
            {
                String t = title == null ? "" : title;
                pg.add( 0, t + " ".repeat( Math.max( 1, W - t.length() - stamp.length() ) ) + stamp );
                pg.add( 1, "" );
            }
            if( foot )
            {
                while( pg.size() < L - 1 )
                {
                    pg.add( "" );
                }
                String p = "Page " + ( i + 1 ) + " of " + pages.size();
                pg.add( " ".repeat( W - p.length() ) + p );
            }
            pg.replaceAll( s -> s.length() > W ? s.substring( 0, W ) : s );
        }

        bands.removeIf( b -> b.kind == 'I' );
        String fmt = props.getProperty( "export_fmt", "pdf" ).toLowerCase();
        byte[] doc = null;
        switch( fmt )
        {
            case "pdf":
                doc = Exporter.pdf( pages, title, author );
                break;
            case "ps":
            case "ps1":
            case "ps2":
            case "ps3":
                doc = Exporter.ps( pages, fmt.length() == 2 ? 1 : fmt.charAt( 2 ) - '0', title );
                break;
            case "rtf":
                doc = Exporter.rtf( pages );
                break;
            case "csv":
                doc = Exporter.csv( bands, props.getProperty( "delimiter", "," ) );
                break;
            case "xml":
                doc = Exporter.xml( bands, title );
                break;
            case "xls":
            case "xlsx":
                doc = Exporter.xls( bands, fmt.equals( "xlsx" ) );
                break;
            case "ods":
                doc = Exporter.ods( bands );
                break;
            case "jpg":
            case "jpeg":
            case "png":
            case "bmp":
            case "gif":
                break;
            default:
                throw new IllegalArgumentException( "unknown export format " + fmt );
        }
        String page = props.getProperty( "page", "" ).trim();
        return new Result( fmt, pages, doc, page.isEmpty() ? -1 : Integer.parseInt( page ), Integer.decode( props.getProperty( "background", "0xffffff" ) ),
                           limited, title );
    }

    private List<Object[]> query( List<Object> values ) throws SQLException
    {
        List<Object[]> data = new ArrayList<>();
        try( PreparedStatement st = connection.prepareStatement( sql ) )
        {
            for( int i = 0; i < values.size(); i++ )
            {
                st.setObject( i + 1, values.get( i ) );
            }
            try( ResultSet rs = st.executeQuery() )
            {
                ResultSetMetaData md = rs.getMetaData();
                int n = md.getColumnCount();
                while( labels.size() < n )
                {
                    addField( md.getColumnLabel( labels.size() + 1 ), -1 );
                }
                while( rs.next() )
                {
                    Object[] r = new Object[n];
                    for( int i = 0; i < n; i++ )
                    {
                        Object v = types.get( i ) == -10 ? rs.getBytes( i + 1 ) : rs.getObject( i + 1 );
                        if( v instanceof Clob )
                        {
                            v = ( (Clob)v ).getSubString( 1, (int)( (Clob)v ).length() );
                        }
                        else if( v instanceof Blob )
                        {
                            v = ( (Blob)v ).getBytes( 1, (int)( (Blob)v ).length() );
                        }
                        r[i] = cur( v, types.get( i ) == 7 );
                    }
                    data.add( r );
                }
            }
        }
        return data;
    }

    /** the detail section: column header, group headers, records, group footers, grand totals */
    private void details( List<Object[]> sorted, List<Integer> idx, List<List<Object>> keys, List<Band> out )
    {
        List<Object> head = new ArrayList<>();
        if( showRecordNumber )
        {
            head.add( "#" );
        }
        for( int i = 0; i < labels.size(); i++ )
        {
            if( visible.get( i ) )
            {
                head.add( labels.get( i ) );
            }
        }
        out.add( new Band( 'H', 0, 0, head.toArray() ) );
        int ng = groups.size();
        List<List<Object[]>> open = new ArrayList<>();
        for( int l = 0; l < ng; l++ )
        {
            open.add( new ArrayList<>() );
        }
        List<Object> prev = null;
        for( int n = 0; n < sorted.size(); n++ )
        {
            Object[] r = sorted.get( n );
            List<Object> k = keys.get( idx.get( n ) );
            int change = 0;
            while( prev != null && change < ng && eq( k.get( change ), prev.get( change ) ) )
            {
                change++;
            }
            if( prev != null )
            {
                footers( open, change, out );
            }
            for( int l = change; l < ng; l++ )
            {
                Group g = groups.get( l );
                out.add( new Band( 'G', l, 0, labels.get( g.column ) + ": " + label( g, k.get( l ) ) ) );
            }
            List<Object> cells = new ArrayList<>();
            if( showRecordNumber )
            {
                cells.add( (long)n + 1 );
            }
            for( int i = 0; i < r.length; i++ )
            {
                if( visible.get( i ) )
                {
                    cells.add( r[i] );
                }
            }
            out.add( new Band( 'D', 0, 0, cells.toArray() ) );
            for( List<Object[]> o : open )
            {
                o.add( r );
            }
            prev = k;
        }
        if( prev != null )
        {
            footers( open, 0, out );
        }
        boolean any = false;
        for( Sum s : sums )
        {
            if( s.level < 0 )
            {
                if( !any )
                {
                    out.add( new Band( 'B', 0, 0 ) );
                    out.add( new Band( 'T', 0, 0, "Grand total" ) );
                    any = true;
                }
                out.add( new Band( 'S', 0, 0, s.name, compute( s, sorted ) ) );
            }
        }
    }

    /** closes the groups from the innermost level down to level from */
    private void footers( List<List<Object[]>> open, int from, List<Band> out )
    {
        for( int l = open.size() - 1; l >= from; l-- )
        {
            for( Sum s : sums )
            {
                if( s.level < 0 || s.level == l )
                {
                    out.add( new Band( 'S', l + 1, 0, s.name, compute( s, open.get( l ) ) ) );
                }
            }
            open.get( l ).clear();
        }
    }

    /** category of the first group and value of the first sum (or the record count) */
    private void chart( List<Object[]> sorted, List<Band> out )
    {
        Sum s = sums.isEmpty() ? sum( "Count", "Count", 0, -1, 0, -1 ) : sums.get( 0 );
        Group g = groups.isEmpty() ? null : groups.get( 0 );
        out.add( new Band( 'T', 0, 1, "Chart: " + chartType + ( chartHorizontal ? " (horizontal)" : " (vertical)" ) ) );
        out.add( new Band( 'H', 0, 1, g == null ? "Category" : labels.get( g.column ), s.name ) );
        List<Object[]> part = new ArrayList<>();
        for( int i = 0; i <= sorted.size(); i++ )
        {
            if( i > 0 && ( i == sorted.size() || ( g != null && !eq( key( g, sorted.get( i )[g.column] ), key( g, part.get( 0 )[g.column] ) ) ) ) )
            {
                out.add( new Band( 'X', 0, 1, g == null ? "All" : label( g, key( g, part.get( 0 )[g.column] ) ), compute( s, part ) ) );
                part.clear();
            }
            if( i < sorted.size() )
            {
                part.add( sorted.get( i ) );
            }
        }
        out.add( new Band( 'B', 0, 1 ) );
    }

    private void crosstab( List<Object[]> data, List<Band> out )
    {
        List<Sum> ss = ctSums.isEmpty() ? Arrays.asList( sum( "Count", "Count", 0, -1, 0, -1 ) ) : ctSums;
        Map<List<Object>, List<Object[]>> byRow = new LinkedHashMap<>(), byCol = new LinkedHashMap<>(), byCell = new HashMap<>();
        for( Object[] r : data )
        {
            List<Object> a = keys( ctRows, r ), b = keys( ctCols, r );
            byRow.computeIfAbsent( a, x -> new ArrayList<>() ).add( r );
            byCol.computeIfAbsent( b, x -> new ArrayList<>() ).add( r );
            byCell.computeIfAbsent( Arrays.asList( a, b ), x -> new ArrayList<>() ).add( r );
        }
        List<List<Object>> rks = new ArrayList<>( byRow.keySet() ), cks = new ArrayList<>( byCol.keySet() );
        rks.sort( order( ctRows, rks ) );
        cks.sort( order( ctCols, cks ) );
        // a null key is the total row or column
        Map<List<Object>, List<Object[]>> cells = new HashMap<>();
        for( List<Object> a : byRow.keySet() )
        {
            cells.put( Arrays.asList( a, null ), byRow.get( a ) );
        }
        for( List<Object> b : byCol.keySet() )
        {
            cells.put( Arrays.asList( null, b ), byCol.get( b ) );
        }
        cells.putAll( byCell );
        cells.put( Arrays.asList( null, null ), data );
        if( ctOpt[1] )
        {
            rks.removeIf( a -> cks.stream().allMatch( b -> ss.stream().allMatch( s -> cell( cells, s, a, b ) == null ) ) );
        }
        if( ctOpt[0] )
        {
            cks.removeIf( b -> rks.stream().allMatch( a -> ss.stream().allMatch( s -> cell( cells, s, a, b ) == null ) ) );
        }
        if( !ctCols.isEmpty() && !ctOpt[2] )
        {
            cks.add( ctOpt[4] ? 0 : cks.size(), null );
        }
        if( !ctRows.isEmpty() && !ctOpt[3] )
        {
            rks.add( ctOpt[5] ? 0 : rks.size(), null );
        }
        out.add( new Band( 'T', 0, 2, "Crosstab" ) );
        List<Object> head = new ArrayList<>();
        for( Group g : ctRows )
        {
            head.add( labels.get( g.column ) );
        }
        if( ctRows.isEmpty() )
        {
            head.add( "" );
        }
        for( List<Object> b : cks )
        {
            for( Sum s : ss )
            {
                String t = b == null ? "Total" : tuple( ctCols, b );
                head.add( ( t + ( ss.size() > 1 || t.isEmpty() ? " " + s.name : "" ) ).trim() );
            }
        }
        out.add( new Band( 'H', 0, 2, head.toArray() ) );
        for( List<Object> a : rks )
        {
            List<Object> row = new ArrayList<>();
            for( int l = 0; l < Math.max( 1, ctRows.size() ); l++ )
            {
                row.add( a == null ? ( l == 0 ? "Total" : "" ) : l < a.size() ? label( ctRows.get( l ), a.get( l ) ) : "" );
            }
            for( List<Object> b : cks )
            {
                for( Sum s : ss )
                {
                    row.add( cell( cells, s, a, b ) );
                }
            }
            out.add( new Band( 'X', 0, 2, row.toArray() ) );
        }
        out.add( new Band( 'B', 0, 2 ) );
    }

    private Object cell( Map<List<Object>, List<Object[]>> cells, Sum s, List<Object> a, List<Object> b )
    {
        List<Object[]> rs = cells.get( Arrays.asList( a, b ) );
        return rs == null ? null : compute( s, rs );
    }

    private String tuple( List<Group> gs, List<Object> k )
    {
        StringBuilder sb = new StringBuilder();
        for( int l = 0; l < k.size(); l++ )
        {
            sb.append( l > 0 ? " / " : "" ).append( label( gs.get( l ), k.get( l ) ) );
        }
        return sb.toString();
    }

    /** each record one label, placed across and down the page grid */
    private void labels( List<Object[]> sorted, List<List<String>> pages )
    {
        int[] m = label;
        int across = Math.max( 1, ( 11906 - m[5] - m[7] + m[2] ) / ( m[0] + m[2] ) );
        int down = Math.max( 1, ( 16838 - m[4] - m[6] + m[3] ) / ( m[1] + m[3] ) );
        int cw = Math.max( 1, m[0] / 96 ), lh = Math.max( 1, m[1] / 200 );
        List<char[][]> grids = new ArrayList<>();
        for( int i = 0; i < Math.max( 1, sorted.size() ); i++ )
        {
            int k = i % ( across * down );
            if( k == 0 )
            {
                char[][] g = new char[L][W];
                for( char[] line : g )
                {
                    Arrays.fill( line, ' ' );
                }
                grids.add( g );
            }
            if( sorted.isEmpty() )
            {
                break;
            }
            int c = labelRightDown ? k % across : k / down, r = labelRightDown ? k / across : k % down;
            int x = Math.max( 0, ( m[5] + c * ( m[0] + m[2] ) - 720 ) / 96 ), y = Math.max( 0, ( m[4] + r * ( m[1] + m[3] ) - 720 ) / 200 );
            char[][] g = grids.get( grids.size() - 1 );
            int line = 0;
            for( int f = 0; f < sorted.get( i ).length && line < lh && y + line < L; f++ )
            {
                if( visible.get( f ) )
                {
                    String s = fmt( sorted.get( i )[f] );
                    s.getChars( 0, Math.max( 0, Math.min( s.length(), Math.min( cw, W - x ) ) ), g[y + line++], x );
                }
            }
        }
        for( char[][] g : grids )
        {
            List<String> page = new ArrayList<>();
            for( char[] line : g )
            {
                page.add( new String( line ).replaceAll( "\\s+$", "" ) );
            }
            pages.add( page );
        }
    }

    /** the bands as text lines; table cells padded to the widest cell of their block */
    private static List<String> lines( List<Band> bands )
    {
        Map<Integer, int[]> wid = new HashMap<>();
        for( Band b : bands )
        {
            if( "HDX".indexOf( b.kind ) >= 0 )
            {
                int[] w = wid.getOrDefault( b.block, new int[0] );
                if( w.length < b.cells.length )
                {
                    w = Arrays.copyOf( w, b.cells.length );
                    wid.put( b.block, w );
                }
                for( int i = 0; i < b.cells.length; i++ )
                {
                    w[i] = Math.min( 30, Math.max( w[i], fmt( b.cells[i] ).length() ) );
                }
            }
        }
        List<String> out = new ArrayList<>();
        for( Band b : bands )
        {
            String ind = "  ".repeat( Math.max( 0, b.level ) );
            switch( b.kind )
            {
                case 'B':
                    out.add( "" );
                    break;
                case 'G':
                case 'T':
                case 'I':
                    out.add( ind + b.cells[0] );
                    break;
                case 'S':
                    out.add( ind + b.cells[0] + ": " + fmt( b.cells[1] ) );
                    break;
                default:
                    int[] w = wid.get( b.block );
                    StringBuilder sb = new StringBuilder();
                    for( int i = 0; i < b.cells.length; i++ )
                    {
                        String s = fmt( b.cells[i] );
                        s = s.length() > w[i] ? s.substring( 0, w[i] ) : s;
                        String pad = " ".repeat( w[i] - s.length() );
                        sb.append( i > 0 ? "  " : "" ).append( b.cells[i] instanceof Number ? pad + s : s + pad );
                    }
                    String s = sb.toString().replaceAll( "\\s+$", "" );
                    out.add( s );
                    if( b.kind == 'H' )
                    {
                        out.add( "-".repeat( Math.min( W, sb.length() ) ) );
                    }
            }
        }
        return out;
    }

    private Object compute( Sum s, List<Object[]> rows )
    {
        List<Object> vals = new ArrayList<>();
        for( Object[] r : rows )
        {
            if( r[s.column] != null )
            {
                vals.add( r[s.column] );
            }
        }
        switch( s.op )
        {
            case "count":
                return (long)vals.size();
            case "distinctcount":
                return (long)new HashSet<>( vals ).size();
            case "maximum":
                return vals.isEmpty() ? null : Collections.max( vals, Engine::cmp );
            case "minimum":
                return vals.isEmpty() ? null : Collections.min( vals, Engine::cmp );
            case "nthlargest":
            case "nthsmallest":
                TreeSet<Object> set = new TreeSet<>( Engine::cmp );
                set.addAll( vals );
                List<Object> l = new ArrayList<>( s.op.equals( "nthlargest" ) ? set.descendingSet() : set );
                return s.nth >= 1 && s.nth <= l.size() ? l.get( s.nth - 1 ) : null;
            default:
        }
        boolean cur = types.get( s.column ) == 7;
        if( s.op.equals( "weightedaverage" ) )
        {
            BigDecimal sum = BigDecimal.ZERO, sw = BigDecimal.ZERO;
            for( Object[] r : rows )
            {
                BigDecimal a = dec( r[s.column] ), w = s.second < 0 ? null : dec( r[s.second] );
                if( a != null && w != null )
                {
                    sum = sum.add( a.multiply( w ) );
                    sw = sw.add( w );
                }
            }
            return sw.signum() == 0 ? null : cur( sum.divide( sw, MathContext.DECIMAL64 ), cur );
        }
        BigDecimal sum = BigDecimal.ZERO;
        int n = 0;
        for( Object v : vals )
        {
            BigDecimal b = dec( v );
            if( b != null )
            {
                sum = sum.add( b );
                n++;
            }
        }
        if( s.op.equals( "sum" ) )
        {
            return cur( sum, cur );
        }
        // average
        return n == 0 ? null : cur( sum.divide( BigDecimal.valueOf( n ), MathContext.DECIMAL64 ), cur );
    }

    private List<Object> keys( List<Group> gs, Object[] r )
    {
        List<Object> k = new ArrayList<>();
        for( Group g : gs )
        {
            k.add( key( g, r[g.column] ) );
        }
        return k;
    }

    /** the group value: the value itself, or the start (or end) of its time period */
    static Object key( Group g, Object v )
    {
        LocalDateTime t = g.period < 0 ? null : dateTime( v );
        if( t == null )
        {
            return v;
        }
        int p = g.period;
        LocalDate d = t.toLocalDate();
        LocalDateTime s;
        switch( p )
        {
            case 0:
            case 1:
            case 2:
                int m = t.getMonthValue();
                s = LocalDate.of( t.getYear(), p == 0 ? 1 : p == 1 ? ( m - 1 ) / 3 * 3 + 1 : m, 1 ).atStartOfDay();
                break;
            case 3:
                s = d.minusDays( d.getDayOfWeek().getValue() - 1 ).atStartOfDay();
                break;
            default:
                s = t.truncatedTo( new ChronoUnit[] { ChronoUnit.DAYS, ChronoUnit.HOURS, ChronoUnit.MINUTES, ChronoUnit.SECONDS }[p - 4] );
        }
        if( g.end )
        {
            s = new LocalDateTime[] { s.plusYears( 1 ), s.plusMonths( 3 ), s.plusMonths( 1 ), s.plusWeeks( 1 ), s.plusDays( 1 ), s.plusHours( 1 ),
                            s.plusMinutes( 1 ), s.plusSeconds( 1 ) }[p];
            s = p <= 4 ? s.minusDays( 1 ) : s.minusSeconds( 1 );
        }
        return v instanceof Time || v instanceof LocalTime ? s.toLocalTime() : s;
    }

    static String label( Group g, Object key )
    {
        return key instanceof LocalDateTime && g.period >= 0 && g.period <= 4 ? ( (LocalDateTime)key ).toLocalDate().toString() : fmt( key );
    }

    static LocalDateTime dateTime( Object v )
    {
        if( v instanceof Timestamp )
        {
            return ( (Timestamp)v ).toLocalDateTime();
        }
        if( v instanceof java.sql.Date )
        {
            return ( (java.sql.Date)v ).toLocalDate().atStartOfDay();
        }
        if( v instanceof Time )
        {
            return ( (Time)v ).toLocalTime().atDate( LocalDate.EPOCH );
        }
        if( v instanceof java.util.Date )
        {
            return new Timestamp( ( (java.util.Date)v ).getTime() ).toLocalDateTime();
        }
        if( v instanceof LocalDate )
        {
            return ( (LocalDate)v ).atStartOfDay();
        }
        if( v instanceof LocalTime )
        {
            return ( (LocalTime)v ).atDate( LocalDate.EPOCH );
        }
        if( v instanceof OffsetDateTime )
        {
            return ( (OffsetDateTime)v ).toLocalDateTime();
        }
        if( v instanceof ZonedDateTime )
        {
            return ( (ZonedDateTime)v ).toLocalDateTime();
        }
        return v instanceof LocalDateTime ? (LocalDateTime)v : null;
    }

    /** orders key tuples by the groups' sort orders; "original" keeps the order of first appearance */
    private static Comparator<List<Object>> order( List<Group> gs, List<List<Object>> all )
    {
        List<Map<Object, Integer>> first = new ArrayList<>();
        for( int l = 0; l < gs.size(); l++ )
        {
            Map<Object, Integer> f = new HashMap<>();
            for( List<Object> k : all )
            {
                f.putIfAbsent( k.get( l ), f.size() );
            }
            first.add( f );
        }
        return ( a, b ) -> {
            for( int l = 0; l < gs.size(); l++ )
            {
                int o = gs.get( l ).order;
                int c = o == 2 ? first.get( l ).get( a.get( l ) ) - first.get( l ).get( b.get( l ) ) : cmp( a.get( l ), b.get( l ) ) * ( o == 1 ? -1 : 1 );
                if( c != 0 )
                {
                    return c;
                }
            }
            return 0;
        };
    }

    @SuppressWarnings( { "unchecked", "rawtypes" } )
    static int cmp( Object a, Object b )
    {
        if( a == null || b == null )
        {
            return a == null ? ( b == null ? 0 : -1 ) : 1;
        }
        if( a instanceof Number && b instanceof Number && dec( a ) != null && dec( b ) != null )
        {
            return dec( a ).compareTo( dec( b ) );
        }
        if( a instanceof Comparable && a.getClass() == b.getClass() )
        {
            return ( (Comparable)a ).compareTo( b );
        }
        return fmt( a ).compareTo( fmt( b ) );
    }

    private static boolean eq( Object a, Object b )
    {
        return a == null ? b == null : b != null && cmp( a, b ) == 0;
    }

    static BigDecimal dec( Object v )
    {
        try
        {
            return v instanceof BigDecimal ? (BigDecimal)v : v instanceof Number ? new BigDecimal( v.toString() ) : null;
        }
        catch( NumberFormatException e )
        {
            return null;
        }
    }

    /** currency values get two decimals */
    private static Object cur( Object v, boolean currency )
    {
        return currency && dec( v ) != null ? dec( v ).setScale( 2, RoundingMode.HALF_UP ) : v;
    }

    /** a value as text: ISO dates and times, numbers with at most 4 decimals */
    static String fmt( Object v )
    {
        if( v == null )
        {
            return "";
        }
        if( v instanceof Time || v instanceof LocalTime )
        {
            return ( v instanceof Time ? ( (Time)v ).toLocalTime() : (LocalTime)v ).format( TM );
        }
        if( v instanceof java.sql.Date || v instanceof LocalDate )
        {
            return v.toString();
        }
        LocalDateTime t = v instanceof Number ? null : dateTime( v );
        if( t != null )
        {
            return t.format( DT );
        }
        if( v instanceof byte[] )
        {
            return "[" + ( (byte[])v ).length + " bytes]";
        }
        BigDecimal b = dec( v );
        if( b != null )
        {
            return ( b.scale() > 4 ? b.setScale( 4, RoundingMode.HALF_UP ).stripTrailingZeros() : b ).toPlainString();
        }
        return v.toString();
    }

    /** What {@link Engine#execute} produced. Chunks are numbered from 1. */
    public static class Result
    {
        private final String format, title;
        private final List<List<String>> pages;
        private final byte[] doc;
        private final int page, background;
        private final boolean limited;

        Result( String format, List<List<String>> pages, byte[] doc, int page, int background, boolean limited, String title )
        {
            this.format = format;
            this.pages = pages;
            this.doc = doc;
            this.page = page;
            this.background = background;
            this.limited = limited;
            this.title = title;
        }

        public int getPageCount()
        {
            return pages.size();
        }

        /** 1 for document formats; for image formats the page count (only chunk "page" is given when that property is set) */
        public int getChunkCount()
        {
            return doc != null ? 1 : pages.size();
        }

        /** document formats: chunk 1 is the whole file; image formats: chunk n is the image of page n; null otherwise */
        public byte[] getChunk( int n )
        {
            if( doc != null )
            {
                return n == 1 ? doc : null;
            }
            if( n < 1 || n > pages.size() || ( page > 0 && n != page ) )
            {
                return null;
            }
            try
            {
                return Exporter.image( pages.get( n - 1 ), format, background );
            }
            catch( IOException e )
            {
                throw new UncheckedIOException( e );
            }
        }

        public String getTitle()
        {
            return title;
        }

        public boolean isPageLimitExceeded()
        {
            return limited;
        }

    }
}

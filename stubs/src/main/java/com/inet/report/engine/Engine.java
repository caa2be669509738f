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
    /** characters per line at least: A4 in Courier 8pt, 0.5" margins; a wider report gets a wider page */
    static final int DEFAULT_LINE_WIDTH = 108;

    /** lines per page: A4 on a 10pt grid, 0.5" margins */
    static final int LINES_PER_PAGE = 76;

    static final List<String> PERIODS = Arrays.asList( "year", "quarter", "month", "week", "day", "hour", "minute", "second" );

    static final List<String> OPERATIONS = Arrays.asList( "sum", "average", "count", "distinctcount", "maximum", "minimum", "nthlargest", "nthsmallest",
                    "weightedaverage" );

    private static final DateTimeFormatter DATE_TIME_FORMAT = DateTimeFormatter.ofPattern( "yyyy-MM-dd HH:mm:ss" );

    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern( "HH:mm:ss" );

    private final Connection connection;
    private String sql;
    private List<?> params = new ArrayList<>();
    private final List<String> labels = new ArrayList<>();
    private final List<Integer> types = new ArrayList<>();
    private final List<Boolean> visible = new ArrayList<>();
    private final List<Group> groups = new ArrayList<>();
    private final List<Group> crosstabRows = new ArrayList<>();
    private final List<Group> crosstabColumns = new ArrayList<>();
    private final List<Sum> sums = new ArrayList<>();
    private final List<Sum> crosstabSums = new ArrayList<>();
    /** suppress empty columns/rows, suppress total column/row, total column/row first */
    private final boolean[] crosstabOptions = new boolean[6];
    private String title;
    private String author;
    private String comment;
    private String chartType;
    private boolean showDate;
    private boolean showTime;
    private boolean showPageNumber;
    private boolean showRecordNumber;
    private boolean chartHorizontal;
    private boolean labelRightDown;
    /** width, height, hGap, vGap, top, left, bottom, right in twips; null: no mailing labels */
    private int[] labelGeometry;

    /** A value the report asks the user for; stands in a parameter list of {@link #setSql}. */
    public static class Prompt
    {
        private final String name;
        private final int valueType;
        private final List<?> defaultValues;

        /** a prompt of the value type with its default values, null for none */
        public Prompt( String name, int valueType, List<?> defaultValues )
        {
            this.name = name;
            this.valueType = valueType;
            this.defaultValues = defaultValues == null ? Collections.emptyList() : defaultValues;
        }

        /** the name, the suffix of the prompt&lt;Name&gt; property */
        public String getName()
        {
            return name;
        }

        /** the value type of the prompt */
        public int getValueType()
        {
            return valueType;
        }

        /** the values offered to choose from, possibly empty */
        public List<?> getDefaultValues()
        {
            return defaultValues;
        }

        /** the text of a prompt property as a value of the prompt's type; null if missing or not readable */
        Object convert( String text )
        {
            if( text == null )
            {
                return null;
            }
            String trimmed = text.trim();
            try
            {
                switch( valueType )
                {
                    case 6:
                    case 7:
                        return new BigDecimal( trimmed );
                    case 8:
                        if( trimmed.equalsIgnoreCase( "true" ) )
                        {
                            return Boolean.TRUE;
                        }
                        return trimmed.equalsIgnoreCase( "false" ) ? Boolean.FALSE : null;
                    case 9:
                        return java.sql.Date.valueOf( trimmed.length() > 10 ? trimmed.substring( 0, 10 ) : trimmed );
                    case 10:
                        return Time.valueOf( trimmed.length() == 5 ? trimmed + ":00" : trimmed );
                    case 15:
                        trimmed = trimmed.replace( 'T', ' ' );
                        if( trimmed.length() == 10 )
                        {
                            trimmed += " 00:00:00";
                        }
                        else if( trimmed.length() == 16 )
                        {
                            trimmed += ":00";
                        }
                        return Timestamp.valueOf( trimmed );
                    default:
                        return text;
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

        /** the prompts without a value */
        PromptsRequiredException( List<Prompt> prompts )
        {
            super( "prompt values required" );
            this.prompts = prompts;
        }

        /** the prompts without a value, each once */
        public List<Prompt> getPrompts()
        {
            return prompts;
        }
    }

    static class Group
    {
        int column;
        int order;
        int period;
        boolean end;
    }

    static class Sum
    {
        String name;
        String operation;
        int column;
        int secondColumn;
        int nth;
        int level;
    }

    /** one row of the laid out report; kinds: I info, T caption, B blank, H header, G group, D detail, S sum, X table */
    static class Band
    {
        final char kind;
        final int level;
        final int block;
        final Object[] cells;

        /** a band of the kind at the indent level in the table block with its cells */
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

    /** the next SELECT column as a visible field */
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

    /** the title in the page header */
    public void setTitle( String title )
    {
        this.title = title;
    }

    /** the author, shown above the report */
    public void setAuthor( String author )
    {
        this.author = author;
    }

    /** the comment, shown above the report, each of its lines a line of the report */
    public void setComment( String comment )
    {
        this.comment = comment;
    }

    /** the date in the page header */
    public void setShowDate( boolean show )
    {
        showDate = show;
    }

    /** the time in the page header */
    public void setShowTime( boolean show )
    {
        showTime = show;
    }

    /** "Page N of M" in the page footer */
    public void setShowPageNumber( boolean show )
    {
        showPageNumber = show;
    }

    /** the record number as the first detail column */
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

    /** a row group of the crosstab; parameters as in {@link #addGroup} */
    public void addCrosstabRow( int column, int sortOrder, String timePeriod, String intervalType )
    {
        crosstabRows.add( group( column, sortOrder, timePeriod, intervalType ) );
    }

    /** a column group of the crosstab; parameters as in {@link #addGroup} */
    public void addCrosstabColumn( int column, int sortOrder, String timePeriod, String intervalType )
    {
        crosstabColumns.add( group( column, sortOrder, timePeriod, intervalType ) );
    }

    /** a sum of the crosstab's cells; parameters as in {@link #addSum} */
    public void addCrosstabSum( String name, String operation, int column, int secondColumn, int nth )
    {
        crosstabSums.add( sum( name, operation, column, secondColumn, nth, -1 ) );
    }

    /**
     * @param key SUPPRESS_IF_EMPTY (drop columns / rows without values), SUPPRESS_TOTALS (no total column / total row),
     *            TOTALS_IN_HEADER (total column left / total row on top)
     */
    public void setCrosstabOption( String key, boolean columns, boolean rows )
    {
        int index = Arrays.asList( "SUPPRESS_IF_EMPTY", "SUPPRESS_TOTALS", "TOTALS_IN_HEADER" ).indexOf( key );
        if( index < 0 )
        {
            throw new IllegalArgumentException( "unknown crosstab option " + key );
        }
        crosstabOptions[2 * index] = columns;
        crosstabOptions[2 * index + 1] = rows;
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
        labelGeometry = new int[] { Math.max( 1, width ), Math.max( 1, height ), hGap, vGap, margins.top, margins.left, margins.bottom, margins.right };
        labelRightDown = rightDown;
    }

    /** a group or crosstab group; parameters as in {@link #addGroup} */
    private static Group group( int column, int sortOrder, String timePeriod, String intervalType )
    {
        Group group = new Group();
        group.column = column;
        group.order = sortOrder;
        group.period = timePeriod == null ? -1 : PERIODS.indexOf( timePeriod.replace( "_", "" ).toLowerCase() );
        group.end = intervalType != null && intervalType.toLowerCase().contains( "end" );
        return group;
    }

    /** a sum or crosstab sum; parameters as in {@link #addSum} */
    private static Sum sum( String name, String operation, int column, int secondColumn, int nth, int groupLevel )
    {
        Sum sum = new Sum();
        sum.operation = operation.replace( "_", "" ).replace( " ", "" ).toLowerCase();
        if( !OPERATIONS.contains( sum.operation ) )
        {
            throw new IllegalArgumentException( "unknown sum operation " + operation );
        }
        sum.name = name != null ? name : operation;
        sum.column = column;
        sum.secondColumn = secondColumn;
        sum.nth = nth;
        sum.level = groupLevel;
        return sum;
    }

    /**
     * Runs the query and lays out and exports the report.
     * @param props export_fmt, delimiter, page, pagelimit, background and prompt&lt;Name&gt; values
     */
    public Result execute( Properties props ) throws SQLException, IOException, PromptsRequiredException
    {
        Map<String, Prompt> missing = new LinkedHashMap<>();
        List<Object> values = new ArrayList<>();
        for( Object parameter : params )
        {
            if( parameter instanceof Prompt )
            {
                Prompt prompt = (Prompt)parameter;
                parameter = prompt.convert( props.getProperty( "prompt" + prompt.name ) );
                if( parameter == null )
                {
                    missing.put( prompt.name, prompt );
                }
            }
            values.add( parameter );
        }
        if( !missing.isEmpty() )
        {
            throw new PromptsRequiredException( new ArrayList<>( missing.values() ) );
        }
        List<Object[]> data = query( values );

        // group keys per row; a stable sort by them keeps the SQL order inside a group
        List<List<Object>> keys = new ArrayList<>();
        List<Integer> indexes = new ArrayList<>();
        for( Object[] row : data )
        {
            indexes.add( keys.size() );
            keys.add( keys( groups, row ) );
        }
        Comparator<List<Object>> comparator = order( groups, keys );
        indexes.sort( ( i, j ) -> comparator.compare( keys.get( i ), keys.get( j ) ) );
        List<Object[]> sorted = new ArrayList<>();
        for( int i : indexes )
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
            for( String line : comment.split( "\\r\\n?|\\n" ) )
            {
                bands.add( new Band( 'I', 0, 0, line ) );
            }
        }
        if( !bands.isEmpty() )
        {
            bands.add( new Band( 'I', 0, 0, "" ) );
        }
        if( chartType != null )
        {
            chart( sorted, bands );
        }
        if( !crosstabRows.isEmpty() || !crosstabColumns.isEmpty() || !crosstabSums.isEmpty() )
        {
            crosstab( data, bands );
        }
        details( sorted, indexes, keys, bands );

        LocalDateTime now = LocalDateTime.now();
        String stamp = ( showDate ? now.toLocalDate().toString() : "" ) + ( showDate && showTime ? " " : "" ) + ( showTime ? now.format( TIME_FORMAT ) : "" );
        boolean hasHeader = ( title != null && !title.isEmpty() ) || !stamp.isEmpty();
        boolean hasFooter = showPageNumber;
        List<List<String>> pages = new ArrayList<>();
        if( labelGeometry != null )
        {
            labels( sorted, pages );
            hasHeader = false;
            hasFooter = false;
        }
        else
        {
            List<String> lines = lines( bands );
            int bodyLines = LINES_PER_PAGE - ( hasHeader ? 2 : 0 ) - ( hasFooter ? 2 : 0 );
            for( int i = 0; i == 0 || i < lines.size(); i += bodyLines )
            {
                pages.add( new ArrayList<>( lines.subList( i, Math.min( lines.size(), i + bodyLines ) ) ) );
            }
        }
        int limit = Integer.parseInt( props.getProperty( "pagelimit", "0" ).trim() );
        boolean limited = limit > 0 && pages.size() > limit;
        if( limited )
        {
            pages.subList( limit, pages.size() ).clear();
        }
        // the page is as wide as the widest line, the header included
        int width = Exporter.widestLine( pages ).length();
        String pageTitle = title == null ? "" : title;
        String header = pageTitle + " ".repeat( Math.max( 1, width - pageTitle.length() - stamp.length() ) ) + stamp;
        if( hasHeader )
        {
            width = Math.max( width, header.length() );
        }
        for( int i = 0; i < pages.size(); i++ )
        {
            List<String> page = pages.get( i );
            if( hasHeader )
            {
                page.add( 0, header );
                page.add( 1, "" );
            }
            if( hasFooter )
            {
                while( page.size() < LINES_PER_PAGE - 1 )
                {
                    page.add( "" );
                }
                String footer = "Page " + ( i + 1 ) + " of " + pages.size();
                page.add( " ".repeat( width - footer.length() ) + footer );
            }
        }

        bands.removeIf( band -> band.kind == 'I' );
        String exportFormat = props.getProperty( "export_fmt", "pdf" ).toLowerCase();
        byte[] document = null;
        switch( exportFormat )
        {
            case "pdf":
                document = Exporter.pdf( pages, title, author );
                break;
            case "ps":
            case "ps2":
            case "ps3":
                document = Exporter.ps( pages, exportFormat.length() == 2 ? 1 : exportFormat.charAt( 2 ) - '0', title );
                break;
            case "rtf":
                document = Exporter.rtf( pages );
                break;
            case "csv":
                document = Exporter.csv( bands, props.getProperty( "delimiter", "," ) );
                break;
            case "xml":
                document = Exporter.xml( bands, title );
                break;
            case "xls":
            case "xlsx":
                document = Exporter.xls( bands, exportFormat.equals( "xlsx" ) );
                break;
            case "ods":
                document = Exporter.ods( bands );
                break;
            case "jpg":
            case "png":
            case "bmp":
            case "gif":
                break;
            default:
                throw new IllegalArgumentException( "unknown export format " + exportFormat );
        }
        String selectedPage = props.getProperty( "page", "" ).trim();
        return new Result( exportFormat, pages, document, selectedPage.isEmpty() ? -1 : Integer.parseInt( selectedPage ),
                           Integer.decode( props.getProperty( "background", "0xffffff" ) ), limited, title );
    }

    /** runs the SQL with the parameter values; each row holds the SELECT list's values, currency rounded */
    private List<Object[]> query( List<Object> values ) throws SQLException
    {
        List<Object[]> data = new ArrayList<>();
        try( PreparedStatement statement = connection.prepareStatement( sql ) )
        {
            for( int i = 0; i < values.size(); i++ )
            {
                statement.setObject( i + 1, values.get( i ) );
            }
            try( ResultSet resultSet = statement.executeQuery() )
            {
                ResultSetMetaData metaData = resultSet.getMetaData();
                int columnCount = metaData.getColumnCount();
                while( labels.size() < columnCount )
                {
                    addField( metaData.getColumnLabel( labels.size() + 1 ), -1 );
                }
                while( resultSet.next() )
                {
                    Object[] row = new Object[columnCount];
                    for( int i = 0; i < columnCount; i++ )
                    {
                        Object value = types.get( i ) == -10 ? resultSet.getBytes( i + 1 ) : resultSet.getObject( i + 1 );
                        if( value instanceof Clob )
                        {
                            value = ( (Clob)value ).getSubString( 1, (int)( (Clob)value ).length() );
                        }
                        else if( value instanceof Blob )
                        {
                            value = ( (Blob)value ).getBytes( 1, (int)( (Blob)value ).length() );
                        }
                        row[i] = currency( value, types.get( i ) == 7 );
                    }
                    data.add( row );
                }
            }
        }
        return data;
    }

    /** the detail section: column header, group headers, records, group footers, grand totals */
    private void details( List<Object[]> sorted, List<Integer> indexes, List<List<Object>> keys, List<Band> out )
    {
        List<Object> header = new ArrayList<>();
        if( showRecordNumber )
        {
            header.add( "#" );
        }
        for( int i = 0; i < labels.size(); i++ )
        {
            if( visible.get( i ) )
            {
                header.add( labels.get( i ) );
            }
        }
        out.add( new Band( 'H', 0, 0, header.toArray() ) );
        int groupCount = groups.size();
        List<List<Object[]>> open = new ArrayList<>();
        for( int level = 0; level < groupCount; level++ )
        {
            open.add( new ArrayList<>() );
        }
        List<Object> previous = null;
        for( int record = 0; record < sorted.size(); record++ )
        {
            Object[] row = sorted.get( record );
            List<Object> rowKeys = keys.get( indexes.get( record ) );
            int change = 0;
            while( previous != null && change < groupCount && equal( rowKeys.get( change ), previous.get( change ) ) )
            {
                change++;
            }
            if( previous != null )
            {
                footers( open, change, out );
            }
            for( int level = change; level < groupCount; level++ )
            {
                Group group = groups.get( level );
                out.add( new Band( 'G', level, 0, labels.get( group.column ) + ": " + label( group, rowKeys.get( level ) ) ) );
            }
            List<Object> cells = new ArrayList<>();
            if( showRecordNumber )
            {
                cells.add( (long)record + 1 );
            }
            for( int i = 0; i < row.length; i++ )
            {
                if( visible.get( i ) )
                {
                    cells.add( row[i] );
                }
            }
            out.add( new Band( 'D', 0, 0, cells.toArray() ) );
            for( List<Object[]> openRows : open )
            {
                openRows.add( row );
            }
            previous = rowKeys;
        }
        if( previous != null )
        {
            footers( open, 0, out );
        }
        boolean any = false;
        for( Sum sum : sums )
        {
            if( sum.level < 0 )
            {
                if( !any )
                {
                    out.add( new Band( 'B', 0, 0 ) );
                    out.add( new Band( 'T', 0, 0, "Grand total" ) );
                    any = true;
                }
                out.add( new Band( 'S', 0, 0, sum.name, compute( sum, sorted ) ) );
            }
        }
    }

    /** closes the groups from the innermost level down to level from */
    private void footers( List<List<Object[]>> open, int from, List<Band> out )
    {
        for( int level = open.size() - 1; level >= from; level-- )
        {
            for( Sum sum : sums )
            {
                if( sum.level < 0 || sum.level == level )
                {
                    out.add( new Band( 'S', level + 1, 0, sum.name, compute( sum, open.get( level ) ) ) );
                }
            }
            open.get( level ).clear();
        }
    }

    /** category of the first group and value of the first sum (or the record count) */
    private void chart( List<Object[]> sorted, List<Band> out )
    {
        Sum sum = sums.isEmpty() ? sum( "Count", "Count", 0, -1, 0, -1 ) : sums.get( 0 );
        Group group = groups.isEmpty() ? null : groups.get( 0 );
        out.add( new Band( 'T', 0, 1, "Chart: " + chartType + ( chartHorizontal ? " (horizontal)" : " (vertical)" ) ) );
        out.add( new Band( 'H', 0, 1, group == null ? "Category" : labels.get( group.column ), sum.name ) );
        List<Object[]> part = new ArrayList<>();
        for( int i = 0; i <= sorted.size(); i++ )
        {
            if( i > 0 && ( i == sorted.size() || ( group != null && !equal( key( group, sorted.get( i )[group.column] ), key( group, part.get( 0 )[group.column] ) ) ) ) )
            {
                out.add( new Band( 'X', 0, 1, group == null ? "All" : label( group, key( group, part.get( 0 )[group.column] ) ), compute( sum, part ) ) );
                part.clear();
            }
            if( i < sorted.size() )
            {
                part.add( sorted.get( i ) );
            }
        }
        out.add( new Band( 'B', 0, 1 ) );
    }

    /** the crosstab: a header of the column keys, a row per row key, totals as configured */
    private void crosstab( List<Object[]> data, List<Band> out )
    {
        List<Sum> sumList = crosstabSums.isEmpty() ? Arrays.asList( sum( "Count", "Count", 0, -1, 0, -1 ) ) : crosstabSums;
        Map<List<Object>, List<Object[]>> byRow = new LinkedHashMap<>();
        Map<List<Object>, List<Object[]>> byColumn = new LinkedHashMap<>();
        Map<List<Object>, List<Object[]>> byCell = new HashMap<>();
        for( Object[] row : data )
        {
            List<Object> rowKey = keys( crosstabRows, row );
            List<Object> columnKey = keys( crosstabColumns, row );
            byRow.computeIfAbsent( rowKey, absent -> new ArrayList<>() ).add( row );
            byColumn.computeIfAbsent( columnKey, absent -> new ArrayList<>() ).add( row );
            byCell.computeIfAbsent( Arrays.asList( rowKey, columnKey ), absent -> new ArrayList<>() ).add( row );
        }
        List<List<Object>> rowKeys = new ArrayList<>( byRow.keySet() );
        List<List<Object>> columnKeys = new ArrayList<>( byColumn.keySet() );
        rowKeys.sort( order( crosstabRows, rowKeys ) );
        columnKeys.sort( order( crosstabColumns, columnKeys ) );
        // a null key is the total row or column
        Map<List<Object>, List<Object[]>> cells = new HashMap<>();
        for( List<Object> rowKey : byRow.keySet() )
        {
            cells.put( Arrays.asList( rowKey, null ), byRow.get( rowKey ) );
        }
        for( List<Object> columnKey : byColumn.keySet() )
        {
            cells.put( Arrays.asList( null, columnKey ), byColumn.get( columnKey ) );
        }
        cells.putAll( byCell );
        cells.put( Arrays.asList( null, null ), data );
        if( crosstabOptions[1] )
        {
            rowKeys.removeIf( rowKey -> columnKeys.stream().allMatch( columnKey -> sumList.stream().allMatch( sum -> cell( cells, sum, rowKey, columnKey ) == null ) ) );
        }
        if( crosstabOptions[0] )
        {
            columnKeys.removeIf( columnKey -> rowKeys.stream().allMatch( rowKey -> sumList.stream().allMatch( sum -> cell( cells, sum, rowKey, columnKey ) == null ) ) );
        }
        if( !crosstabColumns.isEmpty() && !crosstabOptions[2] )
        {
            columnKeys.add( crosstabOptions[4] ? 0 : columnKeys.size(), null );
        }
        if( !crosstabRows.isEmpty() && !crosstabOptions[3] )
        {
            rowKeys.add( crosstabOptions[5] ? 0 : rowKeys.size(), null );
        }
        out.add( new Band( 'T', 0, 2, "Crosstab" ) );
        List<Object> header = new ArrayList<>();
        for( Group group : crosstabRows )
        {
            header.add( labels.get( group.column ) );
        }
        if( crosstabRows.isEmpty() )
        {
            header.add( "" );
        }
        for( List<Object> columnKey : columnKeys )
        {
            for( Sum sum : sumList )
            {
                String columnTitle = columnKey == null ? "Total" : tuple( crosstabColumns, columnKey );
                header.add( ( columnTitle + ( sumList.size() > 1 || columnTitle.isEmpty() ? " " + sum.name : "" ) ).trim() );
            }
        }
        out.add( new Band( 'H', 0, 2, header.toArray() ) );
        for( List<Object> rowKey : rowKeys )
        {
            List<Object> row = new ArrayList<>();
            for( int level = 0; level < Math.max( 1, crosstabRows.size() ); level++ )
            {
                if( rowKey == null )
                {
                    row.add( level == 0 ? "Total" : "" );
                }
                else
                {
                    row.add( level < rowKey.size() ? label( crosstabRows.get( level ), rowKey.get( level ) ) : "" );
                }
            }
            for( List<Object> columnKey : columnKeys )
            {
                for( Sum sum : sumList )
                {
                    row.add( cell( cells, sum, rowKey, columnKey ) );
                }
            }
            out.add( new Band( 'X', 0, 2, row.toArray() ) );
        }
        out.add( new Band( 'B', 0, 2 ) );
    }

    /** the sum over the rows of a crosstab cell; null for a cell without rows */
    private Object cell( Map<List<Object>, List<Object[]>> cells, Sum sum, List<Object> rowKey, List<Object> columnKey )
    {
        List<Object[]> rows = cells.get( Arrays.asList( rowKey, columnKey ) );
        return rows == null ? null : compute( sum, rows );
    }

    /** the labels of a key tuple, separated by " / " */
    private String tuple( List<Group> groupList, List<Object> key )
    {
        StringBuilder text = new StringBuilder();
        for( int level = 0; level < key.size(); level++ )
        {
            text.append( level > 0 ? " / " : "" ).append( label( groupList.get( level ), key.get( level ) ) );
        }
        return text.toString();
    }

    /** each record one label, placed across and down the page grid */
    private void labels( List<Object[]> sorted, List<List<String>> pages )
    {
        int[] geometry = labelGeometry;
        int across = Math.max( 1, ( 11906 - geometry[5] - geometry[7] + geometry[2] ) / ( geometry[0] + geometry[2] ) );
        int down = Math.max( 1, ( 16838 - geometry[4] - geometry[6] + geometry[3] ) / ( geometry[1] + geometry[3] ) );
        int labelWidth = Math.max( 1, geometry[0] / 96 );
        int labelLines = Math.max( 1, geometry[1] / 200 );
        List<char[][]> grids = new ArrayList<>();
        for( int i = 0; i < Math.max( 1, sorted.size() ); i++ )
        {
            int position = i % ( across * down );
            if( position == 0 )
            {
                char[][] grid = new char[LINES_PER_PAGE][DEFAULT_LINE_WIDTH];
                for( char[] line : grid )
                {
                    Arrays.fill( line, ' ' );
                }
                grids.add( grid );
            }
            if( sorted.isEmpty() )
            {
                break;
            }
            int column = labelRightDown ? position % across : position / down;
            int row = labelRightDown ? position / across : position % down;
            int left = Math.max( 0, ( geometry[5] + column * ( geometry[0] + geometry[2] ) - 720 ) / 96 );
            int top = Math.max( 0, ( geometry[4] + row * ( geometry[1] + geometry[3] ) - 720 ) / 200 );
            char[][] grid = grids.get( grids.size() - 1 );
            int line = 0;
            for( int field = 0; field < sorted.get( i ).length && line < labelLines && top + line < LINES_PER_PAGE; field++ )
            {
                if( visible.get( field ) )
                {
                    String text = format( sorted.get( i )[field] );
                    text.getChars( 0, Math.max( 0, Math.min( text.length(), Math.min( labelWidth, DEFAULT_LINE_WIDTH - left ) ) ), grid[top + line++], left );
                }
            }
        }
        for( char[][] grid : grids )
        {
            List<String> page = new ArrayList<>();
            for( char[] line : grid )
            {
                page.add( new String( line ).replaceAll( "\\s+$", "" ) );
            }
            pages.add( page );
        }
    }

    /** the bands as text lines; table cells padded to the widest cell of their block */
    private static List<String> lines( List<Band> bands )
    {
        Map<Integer, int[]> blockWidths = new HashMap<>();
        for( Band band : bands )
        {
            if( "HDX".indexOf( band.kind ) >= 0 )
            {
                int[] widths = blockWidths.getOrDefault( band.block, new int[0] );
                if( widths.length < band.cells.length )
                {
                    widths = Arrays.copyOf( widths, band.cells.length );
                    blockWidths.put( band.block, widths );
                }
                for( int i = 0; i < band.cells.length; i++ )
                {
                    widths[i] = Math.min( 30, Math.max( widths[i], format( band.cells[i] ).length() ) );
                }
            }
        }
        List<String> out = new ArrayList<>();
        for( Band band : bands )
        {
            String indent = "  ".repeat( Math.max( 0, band.level ) );
            switch( band.kind )
            {
                case 'B':
                    out.add( "" );
                    break;
                case 'G':
                case 'T':
                case 'I':
                    out.add( indent + band.cells[0] );
                    break;
                case 'S':
                    out.add( indent + band.cells[0] + ": " + format( band.cells[1] ) );
                    break;
                default:
                    int[] widths = blockWidths.get( band.block );
                    StringBuilder line = new StringBuilder();
                    for( int i = 0; i < band.cells.length; i++ )
                    {
                        String text = format( band.cells[i] );
                        text = text.length() > widths[i] ? text.substring( 0, widths[i] ) : text;
                        String pad = " ".repeat( widths[i] - text.length() );
                        line.append( i > 0 ? "  " : "" ).append( band.cells[i] instanceof Number ? pad + text : text + pad );
                    }
                    out.add( line.toString().replaceAll( "\\s+$", "" ) );
                    if( band.kind == 'H' )
                    {
                        out.add( "-".repeat( line.length() ) );
                    }
            }
        }
        return out;
    }

    /** the value of a sum over the rows */
    private Object compute( Sum sum, List<Object[]> rows )
    {
        List<Object> values = new ArrayList<>();
        for( Object[] row : rows )
        {
            if( row[sum.column] != null )
            {
                values.add( row[sum.column] );
            }
        }
        switch( sum.operation )
        {
            case "count":
                return (long)values.size();
            case "distinctcount":
                return (long)new HashSet<>( values ).size();
            case "maximum":
                return values.isEmpty() ? null : Collections.max( values, Engine::compare );
            case "minimum":
                return values.isEmpty() ? null : Collections.min( values, Engine::compare );
            case "nthlargest":
            case "nthsmallest":
                TreeSet<Object> set = new TreeSet<>( Engine::compare );
                set.addAll( values );
                List<Object> ranked = new ArrayList<>( sum.operation.equals( "nthlargest" ) ? set.descendingSet() : set );
                return sum.nth >= 1 && sum.nth <= ranked.size() ? ranked.get( sum.nth - 1 ) : null;
            default:
        }
        boolean isCurrency = types.get( sum.column ) == 7;
        if( sum.operation.equals( "weightedaverage" ) )
        {
            BigDecimal total = BigDecimal.ZERO;
            BigDecimal weights = BigDecimal.ZERO;
            for( Object[] row : rows )
            {
                BigDecimal value = decimal( row[sum.column] );
                BigDecimal weight = sum.secondColumn < 0 ? null : decimal( row[sum.secondColumn] );
                if( value != null && weight != null )
                {
                    total = total.add( value.multiply( weight ) );
                    weights = weights.add( weight );
                }
            }
            return weights.signum() == 0 ? null : currency( total.divide( weights, MathContext.DECIMAL64 ), isCurrency );
        }
        BigDecimal total = BigDecimal.ZERO;
        int count = 0;
        for( Object value : values )
        {
            BigDecimal number = decimal( value );
            if( number != null )
            {
                total = total.add( number );
                count++;
            }
        }
        if( sum.operation.equals( "sum" ) )
        {
            return currency( total, isCurrency );
        }
        // average
        return count == 0 ? null : currency( total.divide( BigDecimal.valueOf( count ), MathContext.DECIMAL64 ), isCurrency );
    }

    /** the group keys of a row, one per group */
    private List<Object> keys( List<Group> groupList, Object[] row )
    {
        List<Object> tuple = new ArrayList<>();
        for( Group group : groupList )
        {
            tuple.add( key( group, row[group.column] ) );
        }
        return tuple;
    }

    /** the group value: the value itself, or the start (or end) of its time period */
    static Object key( Group group, Object value )
    {
        LocalDateTime time = group.period < 0 ? null : dateTime( value );
        if( time == null )
        {
            return value;
        }
        int period = group.period;
        LocalDate date = time.toLocalDate();
        LocalDateTime start;
        switch( period )
        {
            case 0:
                start = LocalDate.of( time.getYear(), 1, 1 ).atStartOfDay();
                break;
            case 1:
                start = LocalDate.of( time.getYear(), ( time.getMonthValue() - 1 ) / 3 * 3 + 1, 1 ).atStartOfDay();
                break;
            case 2:
                start = LocalDate.of( time.getYear(), time.getMonthValue(), 1 ).atStartOfDay();
                break;
            case 3:
                start = date.minusDays( date.getDayOfWeek().getValue() - 1 ).atStartOfDay();
                break;
            default:
                start = time.truncatedTo( new ChronoUnit[] { ChronoUnit.DAYS, ChronoUnit.HOURS, ChronoUnit.MINUTES, ChronoUnit.SECONDS }[period - 4] );
        }
        if( group.end )
        {
            start = new LocalDateTime[] { start.plusYears( 1 ), start.plusMonths( 3 ), start.plusMonths( 1 ), start.plusWeeks( 1 ), start.plusDays( 1 ),
                            start.plusHours( 1 ), start.plusMinutes( 1 ), start.plusSeconds( 1 ) }[period];
            start = period <= 4 ? start.minusDays( 1 ) : start.minusSeconds( 1 );
        }
        return value instanceof Time || value instanceof LocalTime ? start.toLocalTime() : start;
    }

    /** a group key as text: a period of days or longer as its date */
    static String label( Group group, Object key )
    {
        return key instanceof LocalDateTime && group.period >= 0 && group.period <= 4 ? ( (LocalDateTime)key ).toLocalDate().toString() : format( key );
    }

    /** a date, time or timestamp value as a LocalDateTime (a time on 1970-01-01); null for other values */
    static LocalDateTime dateTime( Object value )
    {
        if( value instanceof Timestamp )
        {
            return ( (Timestamp)value ).toLocalDateTime();
        }
        if( value instanceof java.sql.Date )
        {
            return ( (java.sql.Date)value ).toLocalDate().atStartOfDay();
        }
        if( value instanceof Time )
        {
            return ( (Time)value ).toLocalTime().atDate( LocalDate.EPOCH );
        }
        if( value instanceof java.util.Date )
        {
            return new Timestamp( ( (java.util.Date)value ).getTime() ).toLocalDateTime();
        }
        if( value instanceof LocalDate )
        {
            return ( (LocalDate)value ).atStartOfDay();
        }
        if( value instanceof LocalTime )
        {
            return ( (LocalTime)value ).atDate( LocalDate.EPOCH );
        }
        if( value instanceof OffsetDateTime )
        {
            return ( (OffsetDateTime)value ).toLocalDateTime();
        }
        if( value instanceof ZonedDateTime )
        {
            return ( (ZonedDateTime)value ).toLocalDateTime();
        }
        return value instanceof LocalDateTime ? (LocalDateTime)value : null;
    }

    /** orders key tuples by the groups' sort orders; "original" keeps the order of first appearance */
    private static Comparator<List<Object>> order( List<Group> groupList, List<List<Object>> all )
    {
        List<Map<Object, Integer>> first = new ArrayList<>();
        for( int level = 0; level < groupList.size(); level++ )
        {
            Map<Object, Integer> firstSeen = new HashMap<>();
            for( List<Object> key : all )
            {
                firstSeen.putIfAbsent( key.get( level ), firstSeen.size() );
            }
            first.add( firstSeen );
        }
        return ( left, right ) -> {
            for( int level = 0; level < groupList.size(); level++ )
            {
                int sortOrder = groupList.get( level ).order;
                int result;
                if( sortOrder == 2 )
                {
                    result = first.get( level ).get( left.get( level ) ) - first.get( level ).get( right.get( level ) );
                }
                else
                {
                    result = compare( left.get( level ), right.get( level ) ) * ( sortOrder == 1 ? -1 : 1 );
                }
                if( result != 0 )
                {
                    return result;
                }
            }
            return 0;
        };
    }

    /** compares two values: null first, numbers by value, comparable values of one class by their order, others as text */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    static int compare( Object left, Object right )
    {
        if( left == null || right == null )
        {
            if( left != null )
            {
                return 1;
            }
            return right == null ? 0 : -1;
        }
        if( left instanceof Number && right instanceof Number && decimal( left ) != null && decimal( right ) != null )
        {
            return decimal( left ).compareTo( decimal( right ) );
        }
        if( left instanceof Comparable && left.getClass() == right.getClass() )
        {
            return ( (Comparable)left ).compareTo( right );
        }
        return format( left ).compareTo( format( right ) );
    }

    /** true if both are null or both compare as equal */
    private static boolean equal( Object left, Object right )
    {
        return left == null ? right == null : right != null && compare( left, right ) == 0;
    }

    /** a number as a BigDecimal; null for other values and numbers without a decimal form */
    static BigDecimal decimal( Object value )
    {
        try
        {
            if( value instanceof BigDecimal )
            {
                return (BigDecimal)value;
            }
            return value instanceof Number ? new BigDecimal( value.toString() ) : null;
        }
        catch( NumberFormatException e )
        {
            return null;
        }
    }

    /** currency values get two decimals */
    private static Object currency( Object value, boolean isCurrency )
    {
        return isCurrency && decimal( value ) != null ? decimal( value ).setScale( 2, RoundingMode.HALF_UP ) : value;
    }

    /** a value as text: ISO dates and times, numbers with at most 4 decimals */
    static String format( Object value )
    {
        if( value == null )
        {
            return "";
        }
        if( value instanceof Time || value instanceof LocalTime )
        {
            return ( value instanceof Time ? ( (Time)value ).toLocalTime() : (LocalTime)value ).format( TIME_FORMAT );
        }
        if( value instanceof java.sql.Date || value instanceof LocalDate )
        {
            return value.toString();
        }
        LocalDateTime dateTime = value instanceof Number ? null : dateTime( value );
        if( dateTime != null )
        {
            return dateTime.format( DATE_TIME_FORMAT );
        }
        if( value instanceof byte[] )
        {
            return "[" + ( (byte[])value ).length + " bytes]";
        }
        BigDecimal number = decimal( value );
        if( number != null )
        {
            return ( number.scale() > 4 ? number.setScale( 4, RoundingMode.HALF_UP ).stripTrailingZeros() : number ).toPlainString();
        }
        return value.toString();
    }

    /** What {@link Engine#execute} produced. Chunks are numbered from 1. */
    public static class Result
    {
        private final String format;
        private final String title;
        private final List<List<String>> pages;
        private final byte[] document;
        private final int page;
        private final int background;
        private final boolean limited;

        /** the text pages, the document (null for image formats), the one page to give (-1: all) and the image background */
        Result( String format, List<List<String>> pages, byte[] document, int page, int background, boolean limited, String title )
        {
            this.format = format;
            this.pages = pages;
            this.document = document;
            this.page = page;
            this.background = background;
            this.limited = limited;
            this.title = title;
        }

        /** the number of text pages */
        public int getPageCount()
        {
            return pages.size();
        }

        /** 1 for document formats; for image formats the page count (only chunk "page" is given when that property is set) */
        public int getChunkCount()
        {
            return document != null ? 1 : pages.size();
        }

        /** document formats: chunk 1 is the whole file; image formats: chunk n is the image of page n; null otherwise */
        public byte[] getChunk( int number )
        {
            if( document != null )
            {
                return number == 1 ? document : null;
            }
            if( number < 1 || number > pages.size() || ( page > 0 && number != page ) )
            {
                return null;
            }
            try
            {
                return Exporter.image( pages.get( number - 1 ), Exporter.widestLine( pages ), format, background );
            }
            catch( IOException e )
            {
                throw new UncheckedIOException( e );
            }
        }

        /** the report's title */
        public String getTitle()
        {
            return title;
        }

        /** true if the pages were cut at the page limit */
        public boolean isPageLimitExceeded()
        {
            return limited;
        }

    }
}

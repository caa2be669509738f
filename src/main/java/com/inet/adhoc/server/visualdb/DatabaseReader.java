package com.inet.adhoc.server.visualdb;

import com.inet.adhoc.base.model.FieldVO;
import com.inet.adhoc.base.model.TableSourceVO;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Reads table sources and their fields from the JDBC metadata of a data source.
 */
public class DatabaseReader
{
    /**
     * @param con the connection
     * @return the tables, views and procedures of the database, without the system schema
     */
    public static List<TableSourceVO> getTableSources( Connection con ) throws SQLException
    {
        DatabaseMetaData md = con.getMetaData();
        List<TableSourceVO> list = new ArrayList<>();
        Set<String> aliases = new HashSet<>();
        try( ResultSet rs = md.getTables( null, null, "%", null ) )
        {
            while( rs.next() )
            {
                String type = rs.getString( 4 ).toUpperCase();
                if( !isSystem( rs.getString( 2 ) ) && !type.contains( "SYSTEM" ) && (type.contains( "TABLE" ) || type.contains( "VIEW" )) )
                {
                    add( list, aliases, rs, type.contains( "VIEW" ) ? TableSourceVO.TYPE_VIEW : TableSourceVO.TYPE_TABLE );
                }
            }
        }
        try( ResultSet rs = md.getProcedures( null, null, "%" ) )
        {
            while( rs.next() )
            {
                if( !isSystem( rs.getString( 2 ) ) )
                {
                    add( list, aliases, rs, TableSourceVO.TYPE_PROCEDURE );
                }
            }
        }
        return list;
    }

    private static boolean isSystem( String schema )
    {
        return "INFORMATION_SCHEMA".equalsIgnoreCase( schema ) || "pg_catalog".equals( schema ) || "sys".equalsIgnoreCase( schema );
    }

    /**
     * Adds the table source of the row; the alias is its name, or schema_name where the name is taken.
     */
    private static void add( List<TableSourceVO> list, Set<String> aliases, ResultSet rs, int type ) throws SQLException
    {
        String catalog = rs.getString( 1 ), schema = rs.getString( 2 ), name = rs.getString( 3 );
        String alias = aliases.contains( name ) ? schema + '_' + name : name;
        if( aliases.add( alias ) )
        {
            list.add( new TableSourceVO( catalog, schema, name, alias, type ) );
        }
    }

    /**
     * @param con the connection
     * @param ts a table source
     * @return its columns; a procedure's are the columns of its result, called with null parameters
     */
    public static List<FieldVO> getFields( Connection con, TableSourceVO ts ) throws SQLException
    {
        List<FieldVO> fields = new ArrayList<>();
        DatabaseMetaData md = con.getMetaData();
        if( ts.getType() != TableSourceVO.TYPE_PROCEDURE )
        {
            try( ResultSet rs = md.getColumns( ts.getCatalog(), ts.getSchema(), ts.getName(), "%" ) )
            {
                while( rs.next() )
                {
                    fields.add( new FieldVO( ts.getAlias(), rs.getString( 4 ), toValueType( rs.getInt( 5 ) ) ) );
                }
            }
            return fields;
        }
        try( PreparedStatement st = con.prepareStatement( callSql( ts, getParameters( md, ts ).size(), md.getIdentifierQuoteString() ) ) )
        {
            ResultSetMetaData rsmd = st.getMetaData();
            for( int i = 1; rsmd != null && i <= rsmd.getColumnCount(); i++ )
            {
                fields.add( new FieldVO( ts.getAlias(), rsmd.getColumnLabel( i ), toValueType( rsmd.getColumnType( i ) ) ) );
            }
        }
        return fields;
    }

    /**
     * @param md the metadata of the database
     * @param ts a stored procedure
     * @return its IN and INOUT parameters in order, each as name and value type
     */
    public static List<FieldVO> getParameters( DatabaseMetaData md, TableSourceVO ts ) throws SQLException
    {
        List<FieldVO> params = new ArrayList<>();
        try( ResultSet rs = md.getProcedureColumns( ts.getCatalog(), ts.getSchema(), ts.getName(), "%" ) )
        {
            while( rs.next() )
            {
                int kind = rs.getInt( 5 );
                // the name is a pattern: '_' matches any character
                if( ts.getName().equals( rs.getString( 3 ) ) && ( kind == DatabaseMetaData.procedureColumnIn || kind == DatabaseMetaData.procedureColumnInOut ) )
                {
                    params.add( new FieldVO( ts.getAlias(), rs.getString( 4 ), toValueType( rs.getInt( 6 ) ) ) );
                }
            }
        }
        return params;
    }

    /**
     * @param quote the identifier quote of the database
     * @return {call [schema.]name(?, ...)} with quoted names and one parameter marker per parameter
     */
    private static String callSql( TableSourceVO ts, int params, String quote )
    {
        StringBuilder sql = new StringBuilder( "{call " );
        if( ts.getSchema() != null )
        {
            sql.append( quote( ts.getSchema(), quote ) ).append( '.' );
        }
        sql.append( quote( ts.getName(), quote ) ).append( '(' );
        for( int i = 0; i < params; i++ )
        {
            sql.append( i > 0 ? ",?" : "?" );
        }
        return sql.append( ")}" ).toString();
    }

    /**
     * @param name an identifier
     * @param quote the identifier quote of the database, blank: none
     * @return the quoted identifier, quotes inside doubled
     */
    public static String quote( String name, String quote )
    {
        quote = quote == null ? "" : quote.trim();
        return quote.isEmpty() ? name : quote + name.replace( quote, quote + quote ) + quote;
    }

    /**
     * @param sqlType a java.sql.Types constant
     * @return the value type of the engine: 6 number, 8 boolean, 9 date, 10 time, 11 string, 15
     *         date-time, -10 binary, -1 unknown
     */
    public static int toValueType( int sqlType )
    {
        switch( sqlType )
        {
            case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT: case Types.FLOAT: case Types.REAL:
            case Types.DOUBLE: case Types.NUMERIC: case Types.DECIMAL:
                return 6;
            case Types.BIT: case Types.BOOLEAN:
                return 8;
            case Types.DATE:
                return 9;
            case Types.TIME: case Types.TIME_WITH_TIMEZONE:
                return 10;
            case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR: case Types.NCHAR: case Types.NVARCHAR: case Types.LONGNVARCHAR:
            case Types.CLOB: case Types.NCLOB:
                return 11;
            case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE:
                return 15;
            case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB:
                return -10;
            default:
                return -1;
        }
    }
}

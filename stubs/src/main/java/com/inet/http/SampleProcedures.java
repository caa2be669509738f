// Stand-in for the report server's sample database: the Java code of its stored procedure (sample.sql).
package com.inet.http;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SampleProcedures
{
    /**
     * The procedure ORDERS_BY_COUNTRY: the order totals of the customers in one country.
     */
    public static ResultSet ordersByCountry( Connection con, String country ) throws SQLException
    {
        PreparedStatement st = con.prepareStatement( "SELECT ORDER_ID, ORDER_DATE, CUSTOMER, CITY, TOTAL FROM ORDER_TOTALS WHERE COUNTRY = ? ORDER BY ORDER_DATE" );
        st.setString( 1, country );
        return st.executeQuery();
    }
}

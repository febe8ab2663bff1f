package edu.ucsd.library.shared;

import edu.ucsd.library.util.db.ConnectionWrapper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.NamingException;

/**
 * Database helpers for the filters: connections from a JNDI data source, and closing them.
 */
public class DbUtil
{
    /**
     * Get a connection from the data source of this name, looked up in JNDI.
     */
    public static Connection getConnection(String dataSource) throws SQLException
    {
        try
        {
            return ConnectionWrapper.getDataSource(dataSource).getConnection();
        }
        catch (NamingException ex)
        {
            throw new SQLException("Data source not found: " + dataSource, ex);
        }
    }

    /**
     * Close the result set, statement and connection, those that are not null.
     */
    public static void closeConnection(Connection con, PreparedStatement pstmt, ResultSet rs)
    {
        try { if (rs != null) rs.close(); } catch (SQLException ex) {}
        try { if (pstmt != null) pstmt.close(); } catch (SQLException ex) {}
        try { if (con != null) con.close(); } catch (SQLException ex) {}
    }
}

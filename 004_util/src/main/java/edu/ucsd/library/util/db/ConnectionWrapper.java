package edu.ucsd.library.util.db;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.sql.DataSource;

public abstract class ConnectionWrapper
{
  private static Set dataSources = new HashSet();
  private ConnectionWrapper()
  {
  }

  /**
   * Try to connect to a randomly chosen database.  If it's unavailable, try the others.
   *
   * @param args the array containing the data source references
   *
   * @returns a Connection object corresponding to the first successful connection
   * @exception SQLException thrown if all database connection attempts fail
   *
   */
  
  public static Connection getConnection (String[] args) throws SQLException
  {
    int random = (int)(Math.random() * args.length);
    Connection con = null;

    Vector failedIndexes = new Vector();

    try
    {
        con = getDataSource(args[random]).getConnection();
    }
    catch (Exception ex)
    {
      failedIndexes.add(new Integer(random));

      for(int i=0;i<args.length;i++)
      {
          if(!failedIndexes.contains(new Integer(i)))
          {
              try
              {
                  con = getDataSource(args[i]).getConnection();
              }
              catch (Exception ex2)
              {
                  con = null;
                  failedIndexes.add(new Integer(i));
                  System.out.println(ex2);
              }

              if (con != null)
                  break;
          }
      }
    }

    if (con != null)
      return con;
    throw new SQLException();
  }

  /**
   * Get a connection using properties from a ConnectionConfig object
   *
   * @param cb an object representing the connection's properties
   *
   * @returns a Connection object corresponding to the first successful connection
   * @exception SQLException thrown if connection attempts fail
   * @exception ClassNotFoundException thrown if the driver specified in the ConnectionConfig is not available
   *
   */
  public static Connection getConnection(ConnectionConfig cb) throws SQLException, ClassNotFoundException
  {
    String dataSourceRef = cb.getDataSourceRef();

    if(dataSourceRef != null && dataSourceRef.length() > 0)
    {
      try
      {
        return getConnection(dataSourceRef);
      }
      catch(NamingException ne)
      {
        // can't find a matching data source
      }
    }

    Class.forName(cb.getDriver());

    String username = cb.getUsername();

    if(username == null || username.length() <= 0)
      return DriverManager.getConnection(cb.getUrl());

    return DriverManager.getConnection(cb.getUrl(), cb.getUsername(), cb.getPassword());
  }

  /**
   * Attempts to get a connection first by looking for a matching ODBC system dsn, then by looking
   * in config-ds.xml for a matching data source entry, then by looking up a JNDI dsn
   * with the given name
   *
   * @param dataSourceRef the key (either an ODBC dsn, or a reference to a data source in config-ds.xml,
   * or a JNDI data source name)
   *
   * @returns a Connection object corresponding to the first successful connection
   * @exception NamingException thrown if the data source could not be found
   * @exception SQLException thrown if the connection attempt failed
   *
   */
  public static Connection getConnection(String dataSourceRef) throws NamingException, SQLException
  {
    Connection con = null;

    try
    {
        Class.forName("sun.jdbc.odbc.JdbcOdbcDriver");
        con = DriverManager.getConnection("jdbc:odbc:"+ dataSourceRef);
    }
    catch(Exception e)
    {
        // the direct ODBC connection failed, fall through to the other lookups
    }

    if(con != null)
      return con;

    try
    {
        DataSourceConfigParser dscp = new DataSourceConfigParser();

        Map datasources = dscp.getDataSourceConfigs();

        if(datasources != null)
        {
            System.out.println("retrieving from vector: " + dataSourceRef);
            Vector v = (Vector)datasources.get(dataSourceRef);

            if(v != null)
            {
                String [] references = new String[v.size()];

                for(int i = 0; i < v.size(); i++)
                {
                    references[i] = (String)v.get(i);
                    System.out.println("current: " + references[i]);
                }

                return getConnection(references);
            }
        }

    }
    catch(IOException ex)
    {
        System.out.println("need better error handling... " + ex);
    }
    catch(Exception ex)
    {
        System.out.println(ex);
    }

    if(con != null)
      return con;

    return getDataSource(dataSourceRef).getConnection();
  }

  /**
   * Get a connection using a given environment
   *
   * @param dataSourceRef the JNDI data source name
   * @param env the environment (e.g. java:comp/env/, java:/)
   *
   * @returns a Connection object corresponding to the first successful connection
   * @exception NamingException thrown if the data source could not be found
   * @exception SQLException thrown if the connection attempt failed
   *
   */
  public static Connection getConnection(String dataSourceRef, String env) throws NamingException, SQLException
  {
    return getDataSource(dataSourceRef, env).getConnection();
  }

  public static DataSource getDataSource(String dataSourceRef) throws NameNotFoundException
  {
    System.out.println("looking up: " + dataSourceRef);
    DataSource ds = null;

    try
    {
      // first, try the default environment
      ds = getDataSource(dataSourceRef, "");
    }
    catch(NamingException ex1)
    {
      ds = null;

      // next, try "java:comp/env/"
      if(ds == null)
        try{ds = getDataSource(dataSourceRef, "java:comp/env/");}
        catch(NamingException ex2) {ds = null;}

      // finally, try "java:/"
      try{if(ds == null) ds = getDataSource(dataSourceRef, "java:/");}
      catch(NamingException ex2) {}
    }

    if(ds != null)
      return ds;

    // if we've made it this far, we must not be able to find it
    throw new NameNotFoundException();

  }


  public static DataSource getDataSource(String dataSourceRef, String env) throws NamingException, NameNotFoundException
  {
    Context ctx = new InitialContext();

    try
    {
      return (DataSource)ctx.lookup(env + dataSourceRef);
    }
    finally
    {
      ctx.close();
    }
  }
}

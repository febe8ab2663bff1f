package edu.ucsd.library.security;

import java.security.Principal;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.realm.GenericPrincipal;
import org.apache.catalina.realm.RealmBase;
import org.apache.log4j.Logger;

public class LibraryRealm extends RealmBase 
{
    protected String ldapConnectionURL_AD = null;                
    protected String ldapProtocol = null;                  
    protected String keystorePath = null;                  
    protected String connectionURL = null;

    protected Connection dbConnection = null;
    protected Driver driver = null;
    protected String driverName = null;
    protected String employeeSQL = null;           // employeeID SQL query
    protected String groupSQL = null;              // group membership SQL query
    protected String dbUser = null;
    protected String dbPassword = null;

    private Logger log=Logger.getLogger(LibraryRealm.class);

    protected static final String info = "edu.ucsd.library.security.LibraryRealm";
    protected static final String name = "LibraryRealm";

    // cached prepared statement
    protected PreparedStatement groupMemberStatement = null;
    protected PreparedStatement employeeIDStatement = null;

    /**
     * Returns the connection URL for the database
     */
    public String getConnectionURL() {
        return (this.connectionURL);
    }

    public void setConnectionURL(String connectionURL) {
        this.connectionURL = connectionURL;
    }

    public void setDbUser(String dbUser) {
        this.dbUser = dbUser;
    }

    public void setDbPassword(String dbPassword) {
        this.dbPassword = dbPassword;
    }

    public void setEmployeeSQL(String employeeSQL) {
        this.employeeSQL = employeeSQL;
    }

    public void setGroupSQL(String groupSQL) {
        this.groupSQL = groupSQL;
    }


    public void setLdapProtocol(String ldapProtocol) {
        this.ldapProtocol = ldapProtocol;
    }


    public void setKeystorePath(String keystorePath) {
        this.keystorePath = keystorePath;
    }

    public String getDriverName() {
        return (this.driverName);
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }


    public void setLdapConnectionURL_AD(String ldapConnectionURL) {
        this.ldapConnectionURL_AD = ldapConnectionURL;
    }
    /**
     * Validate a login
     */
    private boolean isValidLogin( String username, String credentials ) {
        String MY_DN = "";
        if ( username != null && 
             credentials != null && !credentials.trim().equals("") ) {
            
              MY_DN = "cn="+username + ",OU=Users,OU=University Library,DC=AD,DC=CAMPUS,DC=EXAMPLE";
              return SecurityUtil.authenticate(MY_DN, credentials, this.ldapConnectionURL_AD);
            
        }
        return false;
    }
    /**
     * Authenticate the user against AD, then load the user's roles from the database.
     *
     * @param username Username to be authenticated (must not be null)
     * @param credentials Credentials of the principal to be authenticated
     *  (if any)
     */
    public Principal authenticate(String username, String credentials) {
        log.debug("Attempting to authenticate "+username);
        if (!isValidLogin(username, credentials)) { 
            log.debug("Failed to authenticate "+username);
            return(null);
        }

        // get group membership for user
        Connection dbConnection = null;
        try {
            dbConnection = open();
            Principal principal = authorize(dbConnection,username,credentials);
            release(dbConnection);
            return principal;

        } catch (SQLException e) {
            log.debug("DB errror getting group membership", e);
            if (dbConnection != null) close(dbConnection);
            return null;
        }
    }


    /**
     * Look up the user's employee id and group memberships in the database.
     */
    public synchronized Principal authorize ( Connection con, String username, String credentials ) 
    throws SQLException
    {

        PreparedStatement pstmt = employeeIDStatement(con, username);
        ResultSet rs = pstmt.executeQuery();
        String id = null;
        if (rs.next()) id = rs.getString(1);
        rs.close();
        if (id == null) {
            // not in db
            log.debug("No employee id in DB for "+username);
            return null;
        }

        log.debug("Authenticated "+username);

        // get group membership
        ArrayList<String> list = new ArrayList<String>();
        pstmt = groupMembershipStatement(con, id);
        rs = pstmt.executeQuery();
        String role = "";
        while (rs.next()){
            role = rs.getString(1).trim();
            log.debug(username+" in role "+role);
            list.add(role);
        }
        // add the all-inclusive 'staff' role to this list
        list.add("staff");
        log.debug(username+" in role staff");
        rs.close();
        
        return new GenericPrincipal(this, id, credentials, list);

    }


    /**
     * Does nothing; the connection stays open for reuse.
     *
     * @param dbConnection The connection in use
     */
    protected void release(Connection dbConnection)
    {
    }


    // -------------------------------------------------------- Support Methods

    /**
     * Return a PreparedStatement configured to find the user's employee id,
     * based on the currently configured <code>employeeSQL</code> parameter.
     * The username is bound to every parameter.
     */
    protected PreparedStatement employeeIDStatement(Connection con, String username)
    throws SQLException {

        if (employeeIDStatement == null) 
          employeeIDStatement = con.prepareStatement(employeeSQL);

        log.debug("employeeSQL: "+employeeSQL); 
        int paramCount = count(employeeSQL, "?");
        for (int i=0;i<paramCount;i++)
        {
          employeeIDStatement.setString(i+1,username);
          log.debug("  param "+(i+1)+": "+username); 
        }

        return (employeeIDStatement);
    }

    private static int count(String s, String pat)
    {
        int i=0;
        int idx = s.indexOf(pat);
        if (idx > -1)
        {
            i++;
            while ((idx = s.indexOf(pat,idx+1)) > -1) i++;
        }
        return i;
    }

    /**
     * Return a PreparedStatement configured to find the group memberships for
     * the user's employee id, based on the currently configured
     * <code>groupSQL</code> parameter.
     */
    protected PreparedStatement groupMembershipStatement(Connection con, String id)
    throws SQLException {

        if (groupMemberStatement == null) 
          groupMemberStatement = con.prepareStatement(groupSQL);

        groupMemberStatement.setString(1,id);
        return (groupMemberStatement);
    }

    /**
     * Close the specified database connection.
     *
     * @param dbConnection The connection to be closed
     */
    protected void close(Connection dbConnection) {

        // Do nothing if the database connection is already closed
        if (dbConnection == null) return;

        try {
            groupMemberStatement.close();
        } catch (Throwable f) {
            // ignored
        }

        try {
            employeeIDStatement.close();
        } catch (Throwable f) {
            // ignored
        }

        try {
            dbConnection.close();
        } catch (SQLException e) {
            log.error("Error closing connection", e);
        }
        this.dbConnection = null;
        groupMemberStatement = null;
        employeeIDStatement = null;
    }



    @Override
    protected String getName()
    {
      return "LibraryRealm";
    }

    @Override
    protected String getPassword(String username)
    {
      return null;
    }

    @Override
    protected Principal getPrincipal(String username)
    {
      return null;
    }


    protected Connection open()
    throws SQLException
    {
        // Return the connection immediately if we are already open
        if (dbConnection != null) return dbConnection;
    
        // Instantiate our database driver if necessary
        if (driver == null) {
            try {
                Class clazz = Class.forName(driverName);
                driver = (Driver) clazz.newInstance();
            } catch (Throwable e) {
                throw new SQLException(e.getMessage());
            }
        }
        // Open a new connection
        Properties props = new Properties();
        if (dbUser != null) {
            props.put("user", dbUser);
        }
        if (dbPassword != null) {
            props.put("password", dbPassword);
        }
        dbConnection = driver.connect(connectionURL, props);
        dbConnection.setAutoCommit(false);

        return dbConnection;
    }

    /**
     * prepare for active use of the public methods of this Component.
     *
     * @exception LifecycleException if this component detects a fatal error
     *  that prevents this component from being used
     */
    @Override
    public void start() throws LifecycleException {

        try {
            open();
        } catch (SQLException e) {
            log.fatal("Error opening connection",e);
            throw new LifecycleException("Error opening connection: " + e);
        }
        super.start();
    }
    /**
     * Gracefully terminate the active use of the public methods of this
     * Component.
     *
     * @exception LifecycleException if this component detects a fatal error
     *  that needs to be reported
     */
    @Override
    public void stop() throws LifecycleException {

        super.stop();

        close( dbConnection );

    }
}

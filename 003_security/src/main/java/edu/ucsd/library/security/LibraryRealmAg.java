package edu.ucsd.library.security;

import com.franz.ag.AllegroGraph;
import com.franz.ag.AllegroGraphConnection;
import com.franz.ag.AllegroGraphException;
import com.franz.ag.BlankNode;
import com.franz.ag.Literal;
import com.franz.ag.Node;
import com.franz.ag.ValueObject;

import java.security.Principal;
import java.sql.Connection;
import java.util.ArrayList;

import org.apache.catalina.realm.GenericPrincipal;
import org.apache.catalina.realm.RealmBase;
import org.apache.log4j.Logger;

public class LibraryRealmAg extends RealmBase 
{
    protected String ldapConnectionURL_AD = null;                
    protected String ldapConnectionURL_NDS = null;                
    protected String ldapProtocol = null;                  
    protected String keystorePath = null;                  

    protected String employeeSQL = null;           // employeeID SQL query
    protected String groupSQL = null;              // group membership SQL query
    protected String nsPrefix = "PREFIX dev: <http://ark-host.example/ark:/20775/> ";

    private Logger log=Logger.getLogger(LibraryRealmAg.class);

    protected static final String info = "edu.ucsd.library.security.LibraryRealmAg";
    protected static final String name = "LibraryRealmAg";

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


    public void setLdapConnectionURL_NDS(String ldapConnectionURL) {
        this.ldapConnectionURL_NDS = ldapConnectionURL;
    }

    public void setLdapConnectionURL_AD(String ldapConnectionURL) {
        this.ldapConnectionURL_AD = ldapConnectionURL;
    }
    /**
     * Validate a login against AD, falling back to NDS
     */
    private boolean isValidLogin( String username, String credentials ) {
        String MY_DN = "";
        if ( username != null && 
             credentials != null && !credentials.trim().equals("") ) {
            
              MY_DN = "cn="+username + ",OU=Users,OU=University Library,DC=AD,DC=CAMPUS,DC=EXAMPLE";
              if(SecurityUtil.authenticate(MY_DN, credentials, this.ldapConnectionURL_AD)) {
					return true;
				}else{
	              MY_DN = "cn="+username + ",o=lib";
                return SecurityUtil.authenticate(MY_DN, credentials, this.ldapConnectionURL_NDS); 
				}
            
        }
        return false;
    }
    /**
     * Authenticate the user via LDAP, then load the user's roles from the triple store.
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
        
        try {
            return authorize(username,credentials);

        } catch (AllegroGraphException e) {
            log.debug("DB errror getting group membership", e);
            return null;
        } catch (Exception e) {
            log.debug("DB errror getting group membership", e);
            return null;
        }
    }


    /**
     * Look up the user's employee id and group memberships in the triple store.
     */
    public synchronized Principal authorize ( String username, String credentials ) 
    throws AllegroGraphException
    {

        AllegroGraphConnection ags = null;
        AllegroGraph ts = null;
        String id = null;
        ArrayList<String> list = new ArrayList<String>();
  
        try {
	        ags = new AllegroGraphConnection();
	        ags.setHost("triplestore.example");
	
	        // enable the connection
	        ags.enable();
	
	        // open a triple store
	        String tsname = "dams_group_access4";
	        String tsdir = "/tmp/ag/";
	        ts = ags.open(tsname,tsdir);
	        id = getEmployeeID ( ts, username );
            if (id == null) {
               // not in db
               log.debug("No employee id in DB for "+username);
               return null;
            }
   
            log.debug("Authenticated "+username);
   
           // get group membership
           getGroupMembership ( ts, id, list );
           list.add("staff");
           log.debug(username+" in role staff");
	    } catch (Exception e) {
	        throw new AllegroGraphException("Server connection problem", e);
	    }finally{
	    	if (ts != null) ts.closeTripleStore();
	    	if (ags != null) ags.disable();
	    }

        return new GenericPrincipal(this, id, credentials, list);

    }






    /**
     * Does nothing; kept as a hook for releasing a connection.
     *
     * @param dbConnection The connection in use
     */
    protected void release(Connection dbConnection)
    {
    }


    // -------------------------------------------------------- Support Methods

    /**
     * Return the user's employee id, found with the currently configured
     * <code>employeeSQL</code> query with '$' replaced by the username.
     */
    protected String getEmployeeID(AllegroGraph ts, String username) throws AllegroGraphException
    {
    	String twinqlQuery = employeeSQL.replace("$", escapeLiteral(username));

    	ValueObject[][] r = ts.twinqlSelect(nsPrefix+twinqlQuery, "", 0, 0);
    	String object = null;
    	
    	for (int i = 0; i < r.length; ++i) {
    		// result row
            ValueObject objects[] = r[i];

            object = printValueObject(objects[0]);
            
            // Return as soon as we find one
            return object;
        }
    	return null;
    }

    /**
     * Add the group memberships for the user's employee id to the list, found
     * with the currently configured <code>groupSQL</code> query with '$'
     * replaced by the id.
     */
    protected void getGroupMembership(AllegroGraph ts, String id, ArrayList<String> list)
    throws AllegroGraphException {

    	String twinqlQuery = groupSQL.replace("$", escapeLiteral(id));

    	ValueObject[][] r = ts.twinqlSelect(nsPrefix+twinqlQuery, "", 0, 0);
    	String object = null;
    	
    	for (int i = 0; i < r.length; ++i) {
    		// result row
            ValueObject objects[] = r[i];
            
            object = printValueObject(objects[0]);
            
            list.add(object);
        }

    }

    private static String escapeLiteral(String s)
    {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
                case '\\': sb.append("\\\\"); break;
                case '"':  sb.append("\\\""); break;
                case '\'': sb.append("\\'"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:   sb.append(c);
            }
        }
        return sb.toString();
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


    @Override
    protected String getName()
    {
      return "LibraryRealmAg";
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

    /**
     * print out a ValueObject
     *
     * @param o ValueObject
     * @return a string representation of the ValueObject
     */
    public static String printValueObject(ValueObject o) {
        String result;
        if (o == null) {
            result = "Null";
        } else if (o instanceof Literal) {
            Literal l = (Literal)o;
            result = l.getLabel();
        } else if (o instanceof BlankNode) {
            BlankNode b = (BlankNode)o;
            result = b.getID();
        } else if (o instanceof Node) {
            Node n = (Node)o;
            result = n.toString();
            result = result.substring(result.lastIndexOf("/") + 1);
        } else {
            result = o.toString();
        }
        return result;
    }  
}

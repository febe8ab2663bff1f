package edu.ucsd.library.security;

import com.franz.ag.AllegroGraph;
import com.franz.ag.AllegroGraphConnection;
import com.franz.ag.AllegroGraphException;
import com.franz.ag.BlankNode;
import com.franz.ag.Literal;
import com.franz.ag.Node;
import com.franz.ag.ValueObject;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.apache.log4j.Logger;

/**
 * Use AllegroGraph to determine the roles of a user. 
 */

public class SecurityUtilAG {
	
    /**
     * This prefix is prepended to every query, so sql may use dev: names without declaring them.
     */
    private static String nsPrefix="PREFIX dev: <http://data.example/ark:/20775/> ";

	private static Logger log = Logger.getLogger(SecurityUtil.class);
	
	/**
	 * This method can be used to try to connect to an LDAP server using a
	 * simplified URL pattern:
	 * 
	 * LDAP: ldap://localhost:389
	 * LDAPS: ldaps://localhost:636
	 * 
	 * If you provide the LDAPS URL then it will set the SSL protocol in the
	 * environment table automatically.
	 * 
	 * @param principal the name to bind as
	 * @param credentials the password; null or empty is rejected
	 * @param ldapConnectionURL the LDAP or LDAPS server URL
	 * @return true if the bind succeeded
	 */
	public static boolean authenticate(String principal, String credentials, String ldapConnectionURL) {
		
		boolean success = false;
		
		// an empty password would result in an anonymous bind
		if (credentials == null || credentials.equals("")) {
			return false;
		}
		
		// Set up the environment for creating the initial context. We add
		// a java.naming.security.protocol entry to the hashtable if the
		// ldapConnectionURL indicates LDAPS, otherwise we don't add it and
		// we do a simple LDAP connection.
		Hashtable<String, String> env = new Hashtable<String, String>(11);
		env.put(Context.INITIAL_CONTEXT_FACTORY,
				"com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, ldapConnectionURL);
		env.put(Context.SECURITY_PRINCIPAL, principal);		//loginUsername
		env.put(Context.SECURITY_CREDENTIALS, credentials); //loginPassword
		
		// SSL, used only for the latter connection scheme
		if (ldapConnectionURL.startsWith("ldaps")) {
			env.put(Context.SECURITY_PROTOCOL, "ssl");
		}

		// Create the initial context
		try {
			// Creating the context performs the bind, so a failure arrives as a NamingException.
			DirContext ctx = new InitialDirContext(env);
			ctx.close();
			success = true;
			log.info("Good login: " + principal);
		} catch (NamingException e) {
			success = false;
			log.warn("Bad login: " + principal, e);
		}
		return success;
	}
		
	/**
	 * Opens the dams_group_access store on the local server and runs sql as a TwinQL SELECT. The
	 * first cell of each row is collected as a string. An AllegroGraphException is thrown again
	 * after cleanup, and any other exception is wrapped in one. A missing or non-String first
	 * parameter is wrapped the same way.
	 */
	public static List authorize( String ds, String sql, List<Object> params) throws AllegroGraphException {
		ArrayList<Object> results = new ArrayList<Object>();
		AllegroGraphException error = null;
		
        String tsname="dams_group_access";
        String tsdir ="/pub/data1/ag/";
        
        String twinqlQuery = null;

        String userid =null;
        String role =null;
		
        AllegroGraphConnection ags = null;
        AllegroGraph ts = null;

		try {
	        ags = new AllegroGraphConnection();
	        ags.setHost("localhost");
	
	        ags.enable(); //open connection
	
	        ts = ags.open(tsname,tsdir);
	
	        //execute username query
	
	        userid = (String) params.get(0);
	        // Every # in sql is replaced by the escaped first parameter. The escaping only keeps a
	        // quote in the user id from ending a string literal, so each # must sit inside quotes
	        // in the query.
	        twinqlQuery= sql.replace("#", escapeLiteral(userid));
	        ValueObject [][] r = ts.twinqlSelect(nsPrefix + twinqlQuery, "", 0, 0);
	
		    for (int i=0; i<r.length ;i++) {
		            ValueObject [] objects = r[i];
		            role =printValueObject(objects[0]);
		            if (role != null) {
		                results.add(role);
		            }
		    }
		} catch(AllegroGraphException ex){
			// The exception is held until the store and connection are closed.
			error = ex;
			System.err.println(ex.toString());
		} catch(Exception e)  {
			throw new AllegroGraphException("Server connection problem",e);
		} finally {
			// the store or connection may not have been opened
			if (ts != null) {
				// The store is closed before the connection that opened it is disabled.
				ts.closeTripleStore();
			}
			if (ags != null) {
				ags.disable();
			}
		}
		if( error != null ) {
			throw error;
		}
		return results;
	}


    /**
     * Escapes a value for use inside a quoted query string literal.
     * @param s the value to escape
     * @return the escaped value
     */
    private static String escapeLiteral(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                // Each special character becomes a backslash escape, for example O'Brien becomes
                // O\'Brien and a tab becomes \t.
                case '\\': sb.append("\\\\"); break;
                case '"': sb.append("\\\""); break;
                case '\'': sb.append("\\'"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Value objects are parts of triples and can be named nodes, text literals or blank nodes.
     *  This method does its best to print them readably
     * @param o the value to print
     * @return A string
     */
    public static String printValueObject(ValueObject o)  {
      String result;

      // A null value is returned as the text Null, not as null.
      if (o == null) {
            result = "Null";
      } else if (o instanceof Literal) {
                Literal l = (Literal) o;
                result = l.getLabel();
      } else if (o instanceof BlankNode) {
                BlankNode b = (BlankNode) o;
                result = b.getID();
      } else if (o instanceof Node) {
                Node n = (Node) o;
                result = n.toString();
                // Only the text after the last slash is kept, so .../group/admin gives admin. With
                // no slash, lastIndexOf returns -1, the start is 0, and the whole string is kept.
                result = result.substring(result.lastIndexOf("/")+1);
      } else {
                result = o.toString(); //just in case unexpected
      }

      return result;
    }

}

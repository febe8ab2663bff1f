package edu.ucsd.library.security;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * This class consists of a few static methods used to perform common actions
 * needed to authenticate a user against an LDAP server and authorize a user
 * using a database. LDAP server connection parameters such as hostname
 * and port(s) are to be passed to methods as parameters not determined in the
 * application. JDBC DataSource objects are configured by the caller and
 * passed to the methods.
 */
public class SecurityUtil {
	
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
		
		// An empty password is refused before any bind. In LDAP a simple bind with an empty
		// password is an unauthenticated bind and would succeed without checking anything.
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
			// Building the context performs the bind, so a wrong password shows up here as a
			// NamingException. Only the outcome matters, so the context is closed straight away.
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
	 * The principal is both the bind name and the entry whose attributes are read, so it must be a
	 * name the directory can look up.
	 */
	public static List<String> authenticateAndQuery(String principal, String credentials, String connectionURL, String roleAttrib ) {

		List<String> authList = new ArrayList<String>();

		// return null on any failure, otherwise a list populated with all the appropriate authorization codes / role codes
		// roleAttrib indicates the multi-valued attribute holding the authorized group / role values
		if ( credentials == null || credentials.trim().equals("") ) {
			log.debug("empty password rejected");
			return null;
		}

		// Set up the environment for creating the initial context. We add
		// a java.naming.security.protocol entry to the hashtable if the
		// connectionURL indicates LDAPS, otherwise we don't add it and
		// we do a simple LDAP connection.
		Hashtable<String, String> env = new Hashtable<String, String>(11);
		env.put(Context.INITIAL_CONTEXT_FACTORY,
				"com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, connectionURL);
		env.put(Context.SECURITY_PRINCIPAL, principal);		//loginUsername
		env.put(Context.SECURITY_CREDENTIALS, credentials); //loginPassword
		
		// SSL, used only for the latter connection scheme
		if (connectionURL.startsWith("ldaps")) {
			env.put(Context.SECURITY_PROTOCOL, "ssl");
		}

		// Create the initial context
		DirContext ctx = null;
		try {
			ctx = new InitialDirContext(env);
			log.info("Good login: " + principal);
			
			// query for the user's groups
			Attributes attribs = ctx.getAttributes(principal);
			Attribute att = attribs.get(roleAttrib);
			int numVals = (att == null) ? 0 : att.size();
			log.debug(numVals + " groups found");

			for(int i=0; i<numVals; i++) {
				String s = (String) att.get(i);
				// keep only the first component of the group DN
				s = s.replaceAll(",.*", "");
				// strip the CN= prefix from that component
				s = s.replaceAll("CN=", ""); 
				// For example, CN=Staff,OU=Groups becomes Staff. The CN= match is case sensitive,
				// so a lowercase cn= prefix is kept.
				authList.add(s);
			}			

		} catch (NamingException e) {
			log.warn("Bad login: " + principal, e);
			authList = null;
		} finally {
			if (ctx != null) try { ctx.close(); } catch (NamingException e) { }
		}
		return authList;
	}
	
	/**
	 * Runs sql with params bound in list order and returns the first column of every row as a
	 * string, so an empty result gives an empty list. The statement and connection are closed on
	 * every path, and a SQLException is thrown again only after that cleanup.
	 */
	public static List authorize( DataSource ds, String sql, List<Object> params) throws SQLException {
		Connection con = null; 
		PreparedStatement stmt = null;
		ArrayList<Object> results = new ArrayList<Object>();
		SQLException error = null;
		try {
			con = ds.getConnection();
			// Create the prepared statement and use it to run the query.
			stmt = con.prepareStatement(sql);
			// JDBC placeholders are numbered from 1, so list element i binds to placeholder i+1.
			for( int i=0; i < params.size(); i++ ) {
				int paramNum = i+1;
				Object paramVal = params.get(i);
				stmt.setObject(paramNum, paramVal );
			}
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				String role = rs.getString(1);
				results.add(role);
			}
		} catch(SQLException ex){
			// The exception is held here rather than thrown, so the finally block releases the
			// statement and connection first.
			error = ex;
			System.err.println(ex.toString());
		} finally {
			// Errors while closing are swallowed so they cannot replace the query's own exception.
			// This catch also covers stmt or con still being null when getConnection failed.
			try { stmt.close(); } catch( Exception ex ) { }
			try { con.close(); } catch( Exception ex ) { }
		}
		if( error != null ) {
			throw error;
		}
		return results;
	}
	
}

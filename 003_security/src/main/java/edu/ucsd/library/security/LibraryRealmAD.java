/*
 * A Tomcat realm that authenticates with one directory call, SecurityUtil.authenticateAndQuery.
 * That call takes a DN built from prefix, username and suffix, checks the password against it, and
 * returns the values of roleAttrib as the user's roles. The setters take their values from the
 * realm configuration. A null group list means the login failed.
 */
package edu.ucsd.library.security;

import java.security.Principal;
import java.util.List;

import org.apache.catalina.realm.GenericPrincipal;
import org.apache.catalina.realm.RealmBase;
import org.apache.log4j.Logger;

public class LibraryRealmAD extends RealmBase 
{
    private Logger log = Logger.getLogger(LibraryRealmAD.class);

    private String userPrefix = null;
    private String userSuffix = null;
    private String roleAttrib = null;
    private String connectionURL = null;

    public void setUserPrefix(String s) { this.userPrefix = s; }
    public void setUserSuffix(String s) { this.userSuffix = s; }
    public void setRoleAttrib(String s) { this.roleAttrib = s; }
    public void setConnectionURL(String s) { this.connectionURL = s; }

    public Principal authenticate(String username, String credentials)
    {
        log.debug("Attempting to authenticate "+username);

        // reject an empty username or password
        if ( ( username == null ) || ( credentials == null ) || 
             ( credentials.trim().equals("") ) ) 
        {
            log.debug("empty username or password");
            return null;
        }

	// For example, "cn=" + "jdoe" + ",ou=Users" gives "cn=jdoe,ou=Users". An unset prefix or
	// suffix is joined in as the text "null".
	String dn = userPrefix + username + userSuffix;
        List<String> groups = SecurityUtil.authenticateAndQuery
           (dn, credentials, this.connectionURL, this.roleAttrib);
        if (groups == null)
        {
            log.debug("no groups");
            return null;
        }else
        {
            log.info("good login: "+dn+", "+groups.toString());
        }

        // The principal is named by the username as typed, not by the DN, and it carries the
        // returned groups as its roles.
        return new GenericPrincipal(this, username, credentials, groups);
        }

    /**
     * No lookup without credentials is provided; principals come only from authenticate.
     */
    @Override
    protected Principal getPrincipal(String username) { return null; }

    @Override
    protected String getPassword(String username) { return null; }

    @Override
    protected String getName() { return "LibraryRealmAD"; }
}

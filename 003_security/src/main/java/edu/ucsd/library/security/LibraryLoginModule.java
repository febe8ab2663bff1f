/*
 * A JBoss username/password login module that checks the password by binding to LDAP and takes
 * roles from a database query. initialize reads the options and looks up the role DataSource. The
 * base class uses validatePassword to check the entered password and getRoleSets to collect roles.
 * All roles go into one group named "Roles", with roleDefault added first when it is set.
 */
package edu.ucsd.library.security;

import java.security.Principal;
import java.security.acl.Group;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;
import javax.sql.DataSource;

import org.jboss.security.SimpleGroup;
import org.jboss.security.auth.spi.UsernamePasswordLoginModule;

public class LibraryLoginModule extends UsernamePasswordLoginModule 
{
    private String roleDataSource, roleQuery, roleDefault;
    private String bindURL, bindPrefix, bindSuffix;
    private DataSource ds;

    @Override
    public void initialize(Subject subject, CallbackHandler callbackHandler,
          Map sharedState, Map options) 
    {
       super.initialize(subject, callbackHandler, sharedState, options);
       this.roleDataSource = (String) options.get("roleDataSource");
       this.roleQuery = (String) options.get("roleQuery");
       this.roleDefault = (String) options.get("roleDefault");
       this.bindURL = (String) options.get("bindURL");
       this.bindPrefix = (String) options.get("bindPrefix");
       this.bindSuffix = (String) options.get("bindSuffix");

       try{ 
          javax.naming.InitialContext ctx = new javax.naming.InitialContext();
          // The option is used as the full JNDI name, with no java:comp/env/ prefix. On failure
          // the error is only printed and ds stays null, so the role query later fails inside
          // getRoleSets.
          this.ds = (DataSource) ctx.lookup(this.roleDataSource);
        } catch ( Exception ex ) { 
          ex.printStackTrace();
        }
    }

    protected Group[] getRoleSets() throws LoginException 
    {
        String targetUser = getUsername();
        ArrayList groups = new ArrayList();
        SimpleGroup rolesGroup = new SimpleGroup("Roles");
        groups.add(rolesGroup);
 
        // Any failure below is printed and swallowed, so login still succeeds with whatever was
        // already added to the group, possibly only the default role or nothing.
        try{ 
          if (this.roleDefault != null) 
          {
            rolesGroup.addMember(createIdentity(this.roleDefault));
          }
          ArrayList<Object> params = new ArrayList<Object>();
          params.add(targetUser);
          List roles = SecurityUtil.authorize(this.ds, this.roleQuery, params);

          for (int i=0; i<roles.size(); i++)
          {
            String rolename = (String) roles.get(i);
            Principal p = createIdentity(rolename);
            rolesGroup.addMember(p);
          }
        } catch ( Exception ex ) {
         ex.printStackTrace();
        }
       
        Group[] roleSets = new Group[groups.size()];
        groups.toArray(roleSets);
        return roleSets;
    }

    protected String getUsersPassword() 
    {
      // No stored password is used; validatePassword ignores the expected value and checks the
      // input by an LDAP bind.
      return null;
    }

    protected boolean validatePassword(String input, String expected) 
    {
       // A null password fails without contacting the directory. For example, prefix "uid=", user
       // "jdoe" and suffix ",ou=people" give "uid=jdoe,ou=people"; a null prefix or suffix is
       // simply left out.
       if (input != null)
       {
         String ldapPrincipal = "";
         if (this.bindPrefix != null) ldapPrincipal += this.bindPrefix;
         ldapPrincipal += getUsername();
         if (this.bindSuffix != null) ldapPrincipal += this.bindSuffix;
         return SecurityUtil.authenticate(ldapPrincipal, input, this.bindURL);
       }
       return false;
    }
}

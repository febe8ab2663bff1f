/*
 * Runs LibraryLoginModule and LibraryLoginModuleAG through a real JAAS LoginContext and checks the
 * roles they put into the Subject. setUp starts the fixtures and binds an H2 data source at
 * java:/LibraryDS, the name passed as roleDataSource. login supplies a Configuration with one
 * entry that names the module as REQUIRED with the given options, plus a callback handler that
 * answers the name and password. It then collects the members of the principal group named Roles.
 * options builds the option map both tests use, with staff as the default role.
 */
package edu.ucsd.library.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.Principal;
import java.security.acl.Group;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.eclipse.jetty.plus.jndi.Resource;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Each login module run by a JAAS LoginContext with the options of its login-config.xml entry. */
class LoginModuleTest
{
    /**
     * Started once before all tests and stopped in tearDown.
     */
    static Fixtures fx;

    @BeforeAll
    static void setUp() throws Exception
    {
        fx = new Fixtures();
        // the data source as the container binds it
        JdbcDataSource ds = new JdbcDataSource();
        ds.setURL(Fixtures.DB_URL);
        ds.setUser("sa");
        // Bound in JNDI before any login, under the name the roleDataSource option gives.
        new Resource("java:/LibraryDS", ds);
    }

    @AfterAll
    static void tearDown()
    {
        fx.close();
    }

    /** Logs in and returns the names in the Subject's Roles group. */
    static Set<String> login(String module, final Map<String, String> options, final String user,
        final String password) throws LoginException
    {
        final String className = "edu.ucsd.library.security." + module;
        // The application name passed to LoginContext does not matter here: every name gets the
        // same single entry.
        Configuration config = new Configuration() {
            public AppConfigurationEntry[] getAppConfigurationEntry(String name)
            {
                // With REQUIRED, a failing module makes login throw a LoginException.
                return new AppConfigurationEntry[] { new AppConfigurationEntry(className,
                    AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options) };
            }
        };
        CallbackHandler handler = new CallbackHandler() {
            public void handle(Callback[] callbacks)
            {
                // Answers each name or password callback; callbacks of other kinds are left
                // unanswered.
                for (Callback c : callbacks)
                {
                    if (c instanceof NameCallback)
                        ((NameCallback)c).setName(user);
                    else if (c instanceof PasswordCallback)
                        ((PasswordCallback)c).setPassword(password.toCharArray());
                }
            }
        };
        LoginContext lc = new LoginContext("library", new Subject(), handler, config);
        lc.login();
        Set<String> roles = new TreeSet<String>();
        // Roles arrive as members of a Group principal named Roles, and any other group is
        // skipped; a TreeSet drops duplicate names.
        for (Group g : lc.getSubject().getPrincipals(Group.class))
            if (g.getName().equals("Roles"))
                for (Principal p : Collections.list(g.members()))
                    roles.add(p.getName());
        return roles;
    }

    static Map<String, String> options(String bindURL, String bindSuffix, String roleDataSource, String roleQuery)
    {
        Map<String, String> options = new HashMap<String, String>();
        options.put("bindURL", bindURL);
        // bindPrefix is fixed at cn=, so the tests differ only in the directory URL, suffix, data
        // source and query.
        options.put("bindPrefix", "cn=");
        options.put("bindSuffix", bindSuffix);
        options.put("roleDataSource", roleDataSource);
        options.put("roleQuery", roleQuery);
        // staff is expected in the roles of every successful login, even when the role query finds
        // no rows.
        options.put("roleDefault", "staff");
        return options;
    }

    static void assertRefused(String module, Map<String, String> options, String user)
    {
        // Both a wrong and an empty password must fail; the empty case matters because LDAP may
        // treat an empty password as an unauthenticated bind that succeeds.
        assertThrows(LoginException.class, () -> login(module, options, user, "wrong"));
        assertThrows(LoginException.class, () -> login(module, options, user, ""));
    }

    @Test
    void libraryLoginModule() throws Exception
    {
        Map<String, String> options = options(Fixtures.url(fx.ad), Fixtures.AD_USERS, "java:/LibraryDS",
            "SELECT RTRIM(g.group_name) FROM employee e JOIN employee_group g ON g.employee_id = e.employee_id"
            + " WHERE e.username = ?");
        // jdoe gets the default staff plus the two employee_group rows for employee 1001.
        assertEquals(Set.of("staff", "cataloger", "digital"), login("LibraryLoginModule", options, "jdoe", "secret"));
        // known to the directory, not to the database: the default role alone
        assertEquals(Set.of("staff"), login("LibraryLoginModule", options, "nobody", "secret"));
        assertRefused("LibraryLoginModule", options, "jdoe");
    }

    @Test
    void libraryLoginModuleAG() throws Exception
    {
        // the store is fixed in SecurityUtilAG; roleDataSource is passed along unused
        Map<String, String> options = options(Fixtures.url(fx.nds), ",o=lib", "dams_group_access",
            "SELECT ?r WHERE { ?u dev:uid \"#\" ; dev:role ?r }");
        // The # in the query stands for the user name; curator comes from a role IRI and editor
        // from a literal, and both end up as plain names.
        assertEquals(Set.of("staff", "curator", "editor"), login("LibraryLoginModuleAG", options, "asmith", "nds-pw"));
        assertRefused("LibraryLoginModuleAG", options, "asmith");
    }
}

package edu.ucsd.library.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.security.Principal;

import org.apache.catalina.realm.RealmBase;
import org.apache.tomcat.util.digester.Digester;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

/** Each realm built from a server.xml Realm element by Tomcat 6's own rules, then started. */
class RealmTest
{
    static Fixtures fx;

    @BeforeAll
    static void setUp() throws Exception
    {
        fx = new Fixtures();
    }

    @AfterAll
    static void tearDown()
    {
        fx.close();
    }

    /** As Tomcat's server.xml rules do: create the className, set each attribute through its setter. */
    static RealmBase start(String className, String attributes) throws Exception
    {
        Digester digester = new Digester();
        digester.addObjectCreate("Realm", null, "className");
        digester.addSetProperties("Realm");
        RealmBase realm = (RealmBase)digester.parse(new InputSource(new StringReader(
            "<Realm className='edu.ucsd.library.security." + className + "' " + attributes + "/>")));
        realm.start();
        return realm;
    }

    static void assertRoles(RealmBase realm, Principal p, String name, String... roles)
    {
        assertEquals(name, p.getName());
        for (String role : roles)
            assertTrue(realm.hasRole(p, role), role);
        assertFalse(realm.hasRole(p, "admin"));
    }

    @Test
    void libraryRealm() throws Exception
    {
        RealmBase realm = start("LibraryRealm", "driverName='org.h2.Driver' connectionURL='" + Fixtures.DB_URL
            + "' dbUser='sa' dbPassword='' ldapConnectionURL_AD='" + Fixtures.url(fx.ad) + "'"
            // the username goes to every placeholder of employeeSQL
            + " employeeSQL='SELECT employee_id FROM employee WHERE username = ? OR lower(username) = ?'"
            + " groupSQL='SELECT group_name FROM employee_group WHERE employee_id = ?'");
        // named by the employee id; its groups (trimmed) and staff as roles
        assertRoles(realm, realm.authenticate("jdoe", "secret"), "1001", "cataloger", "digital", "staff");
        assertNull(realm.authenticate("jdoe", "wrong"));
        assertNull(realm.authenticate("jdoe", ""));
        assertNull(realm.authenticate("nobody", "secret"));
        // the connection and its statements are kept for the next login
        assertRoles(realm, realm.authenticate("jdoe", "secret"), "1001", "staff");
        realm.stop();
    }

    @Test
    void libraryRealmAD() throws Exception
    {
        RealmBase realm = start("LibraryRealmAD", "connectionURL='" + Fixtures.url(fx.ad) + "' userPrefix='cn='"
            + " userSuffix='" + Fixtures.AD_USERS + "' roleAttrib='memberOf'");
        // the first part of each group DN, without an upper-case CN=
        assertRoles(realm, realm.authenticate("jdoe", "secret"), "jdoe", "Catalogers", "cn=lower");
        assertNull(realm.authenticate("jdoe", "wrong"));
        assertNull(realm.authenticate("jdoe", " "));
        // a user in no group logs in with no roles
        assertRoles(realm, realm.authenticate("nobody", "secret"), "nobody");
        realm.stop();
    }

    @Test
    void libraryRealmAg() throws Exception
    {
        RealmBase realm = start("LibraryRealmAg", "ldapConnectionURL_AD='" + Fixtures.url(fx.ad) + "'"
            + " ldapConnectionURL_NDS='" + Fixtures.url(fx.nds) + "'"
            + " employeeSQL='SELECT ?id WHERE { ?p dev:username \"$\" ; dev:employeeId ?id }'"
            + " groupSQL='SELECT ?g WHERE { ?p dev:employeeId \"$\" ; dev:group ?g }'");
        assertRoles(realm, realm.authenticate("jdoe", "secret"), "1001", "cataloger", "staff");
        // not in AD: NDS is asked next
        assertRoles(realm, realm.authenticate("asmith", "nds-pw"), "1002", "curator", "staff");
        assertNull(realm.authenticate("asmith", "wrong"));
        assertNull(realm.authenticate("jdoe", ""));
        assertNull(realm.authenticate("nobody", "secret"));
        realm.stop();
    }
}

/*
 * Builds the shared test environment: two LDAP directories, the H2 tables and two N-Triples
 * stores, all holding the same people. The constructor starts both directories on free loopback
 * ports and adds their users, recreates and refills the employee tables, and writes the store
 * files below the folder named by the allegrograph.root property. Callers read the directory URLs
 * through url and must call close to stop both listeners; the database and the files remain after
 * close.
 */
package edu.ucsd.library.security;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DriverManager;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * What the hosts are told to reach, all seeded with the same people: the AD and NDS directories
 * (UnboundID in-memory servers on loopback), the H2 database and the two AllegroGraph stores.
 * jdoe (employee 1001) and nobody (no employee id) are in AD; asmith (employee 1002) only in NDS.
 */
class Fixtures
{
    /**
     * The users' parent DN with a leading comma, so "cn=" + name + AD_USERS gives a full user DN;
     * substring(1) drops the comma to get the parent entry itself.
     */
    static final String AD_USERS = ",OU=Users,OU=University Library,DC=AD,DC=CAMPUS,DC=EXAMPLE";
    /**
     * DB_CLOSE_DELAY=-1 keeps this named in-memory database across connections, so every test and
     * the web app share one copy.
     */
    static final String DB_URL = "jdbc:h2:mem:library;DB_CLOSE_DELAY=-1";
    static final String REALM_NS = "http://ark-host.example/ark:/20775/";
    static final String UTIL_NS = "http://data.example/ark:/20775/";

    final InMemoryDirectoryServer ad;
    final InMemoryDirectoryServer nds;

    Fixtures() throws Exception
    {
        // Parents are listed top-down because an entry can only be added under an existing one;
        // the list runs from the base down to the users' OU.
        ad = directory("DC=AD,DC=CAMPUS,DC=EXAMPLE", "OU=University Library,DC=AD,DC=CAMPUS,DC=EXAMPLE",
            AD_USERS.substring(1));
        // memberOf holds one group DN starting with upper-case CN= and one with lower-case cn=, so
        // readers that strip only CN= keep the second one as cn=lower.
        ad.add("dn: cn=jdoe" + AD_USERS, "objectClass: person", "userPassword: secret",
            "memberOf: CN=Catalogers,OU=Groups,DC=AD,DC=CAMPUS,DC=EXAMPLE", "memberOf: cn=lower,OU=Groups");
        // nobody can bind, but has no employee row and no groups.
        ad.add("dn: cn=nobody" + AD_USERS, "objectClass: person", "userPassword: secret");
        nds = directory("o=lib");
        nds.add("dn: cn=asmith,o=lib", "objectClass: person", "userPassword: nds-pw");

        Connection con = DriverManager.getConnection(DB_URL, "sa", "");
        // DROP ALL OBJECTS first means that each construction starts from the same rows instead of
        // adding duplicates.
        con.createStatement().execute("DROP ALL OBJECTS;"
            + "CREATE TABLE employee (username VARCHAR(20), employee_id VARCHAR(10));"
            + "CREATE TABLE employee_group (employee_id VARCHAR(10), group_name CHAR(12));"
            + "INSERT INTO employee VALUES ('jdoe', '1001'), ('asmith', '1002');"
            + "INSERT INTO employee_group VALUES ('1001', 'cataloger'), ('1001', 'digital')");
        con.close();

        // LibraryRealmAg's store, then SecurityUtilAG's: names and folders are fixed in the code
        store("/tmp/ag/dams_group_access4",
            "<" + REALM_NS + "p1> <" + REALM_NS + "username> \"jdoe\" .",
            "<" + REALM_NS + "p1> <" + REALM_NS + "employeeId> \"1001\" .",
            "<" + REALM_NS + "p1> <" + REALM_NS + "group> <" + REALM_NS + "group/cataloger> .",
            "<" + REALM_NS + "p2> <" + REALM_NS + "username> \"asmith\" .",
            "<" + REALM_NS + "p2> <" + REALM_NS + "employeeId> \"1002\" .",
            "<" + REALM_NS + "p2> <" + REALM_NS + "group> <" + REALM_NS + "group/curator> .");
        // Holds a role given as a literal (editor) next to role IRIs, and a user id with an
        // apostrophe, o'brien, for the quote-escaping check.
        store("/pub/data1/ag/dams_group_access",
            "<" + UTIL_NS + "u1> <" + UTIL_NS + "uid> \"asmith\" .",
            "<" + UTIL_NS + "u1> <" + UTIL_NS + "role> <" + UTIL_NS + "role/curator> .",
            "<" + UTIL_NS + "u1> <" + UTIL_NS + "role> \"editor\" .",
            "<" + UTIL_NS + "u2> <" + UTIL_NS + "uid> \"o'brien\" .",
            "<" + UTIL_NS + "u2> <" + UTIL_NS + "role> <" + UTIL_NS + "role/reader> .");
    }

    static String url(InMemoryDirectoryServer server)
    {
        // The listener was started on port 0, so the real port is read from the running server.
        return "ldap://127.0.0.1:" + server.getListenPort();
    }

    void close()
    {
        // true also closes client connections that are still open.
        ad.shutDown(true);
        nds.shutDown(true);
    }

    private static InMemoryDirectoryServer directory(String base, String... parents) throws Exception
    {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(base);
        // Without a schema, entries such as a person with memberOf are accepted without any class
        // definitions.
        config.setSchema(null);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
            InetAddress.getLoopbackAddress(), 0, null));
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        // The base entry comes first because every other entry hangs below it.
        server.add("dn: " + base, "objectClass: top");
        for (String dn : parents)
            server.add("dn: " + dn, "objectClass: top");
        server.startListening();
        return server;
    }

    private static void store(String path, String... triples) throws Exception
    {
        // Each file is path + ".nt" below allegrograph.root; if the property is unset, File takes
        // the path as it stands, from the filesystem root.
        File file = new File(System.getProperty("allegrograph.root"), path + ".nt");
        // Creates any missing folders, which FileWriter would not do.
        file.getParentFile().mkdirs();
        Writer out = new FileWriter(file);
        for (String t : triples)
            out.write(t + "\n");
        out.close();
    }
}

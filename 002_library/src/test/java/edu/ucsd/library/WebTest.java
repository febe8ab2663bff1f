/*
 * Starts Jetty with the test web application and checks its redirects, IP ranges and
 * database-backed file authorization over real HTTP. start first fills an in-memory H2 database
 * named dams from attribute.sql plus a few attribute rows. It then adds a basic-auth realm with
 * three users, mounts src/test/webapp at /xdre with JNDI-enabled configurations and a Content
 * servlet at /, and records the base URL from the bound port. Each test sends requests through
 * get, which adds Basic credentials when a user is given, and checks the status, headers or body.
 */
package edu.ucsd.library;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Base64;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.plus.webapp.EnvConfiguration;
import org.eclipse.jetty.plus.webapp.PlusConfiguration;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.UserStore;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.security.Password;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * RedirectServlet, IPFilter and JDBCFilter in Jetty 9.4, configured by src/test/webapp/WEB-INF/web.xml and
 * jetty-env.xml, over an H2 attribute table made from the shipped attribute.sql.
 */
public class WebTest
{
    /**
     * Jetty unpacks into this per-run temporary folder.
     */
    @TempDir static Path dir;
    static Server server;
    static String base;
    /**
     * The default java.net.http client does not follow redirects, so the tests see the 302 and its
     * Location themselves.
     */
    static final HttpClient http = HttpClient.newHttpClient();

    /** The protected content. */
    public static class Content extends HttpServlet {
        /**
         * Echoes the request URI, so a test can tell that a request got past the filters to this
         * servlet rather than being answered by a filter.
         */
        protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
            res.getWriter().print("content " + req.getRequestURI());
        }
    }

    @BeforeAll
    static void start() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after this connection closes, so
        // the web application's data source later sees the same tables and rows.
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:dams;DB_CLOSE_DELAY=-1");
             InputStream sql = WebTest.class.getResourceAsStream("/attribute.sql")) {
            c.createStatement().execute(new String(sql.readAllBytes(), StandardCharsets.UTF_8));
            PreparedStatement ps = c.prepareStatement("insert into attribute values (?, ?, ?)");
            // Rows are entity, attribute, value: e1 is ark bb01 in category images, e2 is bb02 in
            // etd, and the entity images has group_3 set to curator.
            String[][] rows = {{"e1", "arkId", "bb01"}, {"e1", "category", "images"},
                {"e2", "arkId", "bb02"}, {"e2", "category", "etd"}, {"images", "group_3", "curator"}};
            for (String[] row : rows) {
                // JDBC parameters are 1-based, hence i + 1.
                for (int i = 0; i < 3; i++) ps.setString(i + 1, row[i]);
                ps.executeUpdate();
            }
        }
        server = new Server();
        ServerConnector c = new ServerConnector(server);
        // No port is set, so the connector takes a free loopback port, which can be read only
        // after start.
        c.setHost("127.0.0.1");
        server.addConnector(c);
        // the realm named by login-config, as jetty.xml would add it
        HashLoginService realm = new HashLoginService("dams");
        UserStore users = new UserStore();
        // ann has only staff, cur adds curator, and boss has dams-admin, the role the tests treat
        // as the super user.
        users.addUser("ann", new Password("pw"), new String[] {"staff"});
        users.addUser("cur", new Password("pw"), new String[] {"staff", "curator"});
        users.addUser("boss", new Password("pw"), new String[] {"dams-admin"});
        realm.setUserStore(users);
        server.addBean(realm);
        WebAppContext wac = new WebAppContext("src/test/webapp", "/xdre");
        // WebInf and WebXml read the application itself; Env and Plus process jetty-env.xml and
        // bind its JNDI entries, which the filters' data source and ranges come from.
        wac.setConfigurations(new Configuration[] {new WebInfConfiguration(), new WebXmlConfiguration(),
            new EnvConfiguration(), new PlusConfiguration()});
        // Parent-first class loading makes the web app take classes from the test classpath first.
        wac.setParentLoaderPriority(true);
        wac.setTempDirectory(dir.resolve("jetty").toFile());
        wac.addServlet(Content.class, "/");
        server.setHandler(wac);
        server.start();
        base = "http://127.0.0.1:" + c.getLocalPort() + "/xdre";
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    static HttpResponse<String> get(String path, String user) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base + path));
        if (user != null) {
            // Every user shares the password pw, matching the UserStore entries.
            b.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":pw").getBytes()));
        }
        return http.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    static int status(String path, String user) throws Exception {
        return get(path, user).statusCode();
    }

    @Test
    void redirectServletReplacesAPrefixOr404() throws Exception {
        // Only the /old prefix is swapped for /new, and the query string x=1 is not carried into
        // the Location.
        HttpResponse<String> r = get("/old/a/b.html?x=1", null);
        assertEquals(302, r.statusCode());
        assertTrue(r.headers().firstValue("Location").get().endsWith("/xdre/new/a/b.html"));
        assertEquals(404, status("/gone/a", null));
    }

    @Test
    void ipFilterPassesConfiguredRangesFromParameterOrJndi() throws Exception {
        HttpResponse<String> r = get("/ip/a", null);
        assertEquals(200, r.statusCode());
        assertEquals("content /xdre/ip/a", r.body());
        assertEquals(403, status("/ip-jndi/a", null));
    }

    @Test
    void jdbcFilterAuthorizesByIpFileNameCategoryAndGroups() throws Exception {
        String files = "/files/20775/";
        // a category with no group for this file: anyone
        assertEquals(200, status(files + "bb01/1-1.tif", null));
        // group_3 asks for the role curator: a login first, then the role
        HttpResponse<String> r = get(files + "bb01/1-3.tif", null);
        // A request that needs a role but has no login is sent to login.jsp, with the original
        // path URL-encoded in the redirect parameter.
        assertEquals(302, r.statusCode());
        assertTrue(r.headers().firstValue("Location").get()
            .endsWith("/xdre/login.jsp?redirect=%2Fxdre%2Ffiles%2F20775%2Fbb01%2F1-3.tif"));
        assertEquals(403, status(files + "bb01/1-3.tif", "ann"));
        assertEquals(200, status(files + "bb01/1-3.tif", "cur"));
        // etd always asks for a login; the super user passes
        assertEquals(302, status(files + "bb02/1-1.tif", null));
        assertEquals(200, status(files + "bb02/1-1.tif", "boss"));
        // no category: a login, but the object's own metadata files pass
        assertEquals(302, status(files + "bb03/1-1.tif", null));
        assertEquals(200, status(files + "bb03/mets.xml", null));
        // the client's IP passes everything
        assertEquals(200, status("/campus/20775/bb02/1-3.tif", null));
        // the category's access group can't be read: nothing is served
        assertEquals(500, status("/broken/20775/bb01/1-1.tif", null));
    }
}

/*
 * Runs the authorization filter inside Jetty and checks who may fetch the protected ok.txt. The
 * test builds the fixtures only for the rows they put in the H2 database, binds an H2 data source
 * as jdbc/library at server scope, and starts the web app on a free loopback port. get sends the
 * user in X-Remote-User and replays the session cookie caught from the first 200 response, so the
 * last request can show that the roles are kept in the session.
 */
package edu.ucsd.library.security;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

import org.eclipse.jetty.plus.jndi.Resource;
import org.eclipse.jetty.plus.webapp.EnvConfiguration;
import org.eclipse.jetty.plus.webapp.PlusConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.Test;

/** The filter in a Jetty web application (src/test/resources/webapp), its data source bound by the server. */
class AuthorizationFilterTest
{
    /**
     * Session cookie shared across calls: it is taken once from the first successful response and
     * sent on every later request.
     */
    static String cookie;

    static int get(String base, String user) throws Exception
    {
        HttpURLConnection con = (HttpURLConnection)new URL(base + "ok.txt").openConnection();
        if (user != null)
            con.setRequestProperty("X-Remote-User", user);
        if (cookie != null)
            con.setRequestProperty("Cookie", cookie);
        int status = con.getResponseCode();
        if (status == 200 && cookie == null)
            cookie = con.getHeaderField("Set-Cookie").replaceFirst(";.*", "");
        con.disconnect();
        return status;
    }

    @Test
    void filter() throws Exception
    {
        // The tables and rows outlive this object because the database URL keeps the database
        // open; the directories are shut down at once, since this test uses neither.
        new Fixtures().close();
        Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
        JdbcDataSource ds = new JdbcDataSource();
        ds.setURL(Fixtures.DB_URL);
        ds.setUser("sa");
        // Bound at server scope before start, so the web app's resource reference can resolve
        // jdbc/library.
        new Resource(server, "jdbc/library", ds);
        WebAppContext webapp = new WebAppContext(getClass().getResource("/webapp").toString(), "/");
        webapp.setConfigurations(new Configuration[] { new WebInfConfiguration(), new WebXmlConfiguration(),
            new EnvConfiguration(), new PlusConfiguration() });
        server.setHandler(webapp);
        server.start();
        try
        {
            String base = "http://127.0.0.1:" + ((ServerConnector)server.getConnectors()[0]).getLocalPort() + "/";
            // asmith has no group of the roleList, jdoe has digital
            assertEquals(403, get(base, "asmith"));
            assertEquals(403, get(base, null));
            assertEquals(200, get(base, "jdoe"));
            // the roles stay in the session: no header needed any more
            assertEquals(200, get(base, null));
        }
        finally
        {
            server.stop();
        }
    }
}

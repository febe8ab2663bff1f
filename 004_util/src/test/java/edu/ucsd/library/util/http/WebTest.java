/*
 * Starts one embedded Jetty server for the whole class on a free loopback port, serving the web
 * app under src/test/webapp, and drives it with java.net.http requests to check the key filter,
 * ScreenScrape and FormProcessor. Two test servlets are mounted beside the configured filter: Page
 * echoes which parameters got through, and FormPage runs FormProcessor and prints what it parsed.
 * The server, base URL, key file and upload folder are static, set in start before any test and
 * shared by all, so the key file rewrite keeps k1 and k2 for the other test.
 */
package edu.ucsd.library.util.http;

import static org.junit.jupiter.api.Assertions.*;

import edu.ucsd.library.util.ScreenScrape;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.plus.webapp.EnvConfiguration;
import org.eclipse.jetty.plus.webapp.PlusConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * KeyFilter and FormProcessor in Jetty 9.4, configured by src/test/webapp/WEB-INF/web.xml and jetty-env.xml.
 */
public class WebTest
{
    @TempDir static Path dir;
    static Server server;
    static String base;
    static File keys, uploads;
    /**
     * One client is reused for every request.
     */
    static final HttpClient http = HttpClient.newHttpClient();

    /** Stands for the protected page: shows the parameters it sees. */
    public static class Page extends HttpServlet {
        protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
            // page.html returns fixed markup for the ScreenScrape check, and every other path
            // echoes the request parameters.
            if (req.getPathInfo().equals("/page.html")) {
                res.getWriter().print("<html>\n<b>Hello</b>\n</html>");
                return;
            }
            List names = Collections.list(req.getParameterNames());
            // Sorted so the printed list is stable; the key parameter and the session flag show
            // whether the filter removed the key and recorded the pass.
            Collections.sort(names);
            res.getWriter().print(names + " " + req.getParameterMap().keySet() + " key=" + req.getParameter("key")
                + " values=" + Arrays.toString(req.getParameterValues("key"))
                + " session=" + req.getSession().getAttribute("KeyFilter"));
        }
    }

    /** Does what a JSP page does with FormProcessor (a JSP passes its out, which these paths do not write to). */
    public static class FormPage extends HttpServlet {
        protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
            FormProcessor fp = new FormProcessor();
            // The save path comes from the context init parameter set in start, and only .txt and
            // .tif uploads are accepted.
            fp.setSavePath(getServletContext().getInitParameter("uploads"));
            fp.setCharset("UTF-8");
            fp.processForm(req, null, new LinkedList(Arrays.asList(".txt", ".tif")));
            res.getWriter().print("title=" + fp.getFieldValue("title") + " files=" + fp.getFilenames()
                + " type=" + fp.getContentType());
        }
    }

    @BeforeAll
    static void start() throws Exception {
        keys = dir.resolve("keys.txt").toFile();
        // Two valid keys, k1 and k2; the folder is published as a system property before
        // server.start so it is already in place when the web app initialises.
        Files.writeString(keys.toPath(), "k1\nk2\n");
        uploads = dir.resolve("up").toFile();
        uploads.mkdir();
        System.setProperty("keys.dir", dir.toString());
        server = new Server();
        // No port is set, so the connector binds a free one on loopback; the actual port is read
        // after start.
        ServerConnector c = new ServerConnector(server);
        c.setHost("127.0.0.1");
        server.addConnector(c);
        WebAppContext wac = new WebAppContext("src/test/webapp", "/app");
        // EnvConfiguration and PlusConfiguration are needed for jetty-env.xml and its JNDI entries
        // to be applied.
        wac.setConfigurations(new Configuration[] {new WebInfConfiguration(), new WebXmlConfiguration(),
            new EnvConfiguration(), new PlusConfiguration()});
        // Classes are loaded from the test class path first, so the web app uses the same classes
        // as the tests.
        wac.setParentLoaderPriority(true);
        wac.setTempDirectory(dir.resolve("jetty").toFile());
        wac.setInitParameter("uploads", uploads.getPath());
        wac.addServlet(Page.class, "/api/*");
        wac.addServlet(FormPage.class, "/form");
        server.setHandler(wac);
        server.start();
        // getLocalPort gives the bound port only once the server has started.
        base = "http://127.0.0.1:" + c.getLocalPort() + "/app";
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    static HttpResponse<String> send(HttpRequest.Builder b) throws Exception {
        // ISO-8859-1 maps each byte to one char, so the upload test can compare the saved file
        // byte for byte.
        return http.send(b.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.ISO_8859_1));
    }

    static HttpResponse<String> get(String path) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(base + path)));
    }

    @Test
    void keyFilterPassesAKeyFromTheFileAndHidesIt() throws Exception {
        HttpResponse<String> r = get("/api/x?key=k2&a=1");
        assertEquals(200, r.statusCode());
        // With key k2 accepted, the filter hides the key from the servlet (only a is visible) and
        // sets the session flag; an unknown key or no key gives 403.
        assertEquals("[a] [a] key=null values=null session=true", r.body());
        assertEquals(403, get("/api/x?key=k3&a=1").statusCode());
        assertEquals(403, get("/api/x?a=1").statusCode());
        assertEquals("<html><b>Hi</b></html>", scrape("/api/page.html?key=k1"));
    }

    @Test
    void keyFilterReloadsAChangedKeyFile() throws Exception {
        assertEquals(403, get("/api/x?key=new").statusCode());
        Files.writeString(keys.toPath(), "new\nk1\nk2\n");
        // The timestamp is pushed two seconds ahead so the filter sees a newer file even when the
        // rewrite falls within the same timestamp tick as the last read.
        keys.setLastModified(System.currentTimeMillis() + 2000);
        assertEquals(200, get("/api/x?key=new").statusCode());
    }

    /** ScreenScrape reads a page (lines joined) and rewrites it. */
    static String scrape(String path) throws Exception {
        ScreenScrape s = new ScreenScrape(base + path);
        // Lines are joined without separators, so "<b>" starts right after the six characters of
        // "<html>".
        assertEquals(6, s.indexOf("<b>"));
        s.replaceAll("Hel+o", "Hi");
        return s.toString();
    }

    @Test
    void formProcessorReadsPlainForms() throws Exception {
        // A repeated field yields its first value, and a plain form has no files or content type.
        assertEquals("title=T1 files=[] type=null", get("/form?title=T1&title=T2").body());
        assertEquals("title=T3 files=[] type=null", send(HttpRequest.newBuilder(URI.create(base + "/form"))
            .header("Content-Type", "application/x-www-form-urlencoded")
            .POST(HttpRequest.BodyPublishers.ofString("title=T3"))).body());
    }

    @Test
    void formProcessorSavesUploadsWithAllowedExtensions() throws Exception {
        // The data holds CRLFs, a blank line, a long run and a non-ASCII byte, checking that the
        // part body is cut only at the boundary and stored unchanged.
        String data = "line one\r\n" + "x".repeat(300) + "\u00e9\r\n\r\nlast";
        HttpResponse<String> r = multipart("C:\\Users\\me\\scan.tif", data);
        // The Windows path is reduced to its base name, and the content type is taken from the
        // part.
        assertEquals("title=My title files=[scan.tif] type=image/tiff", r.body());
        assertEquals(data, Files.readString(new File(uploads, "scan.tif").toPath(), StandardCharsets.ISO_8859_1));

        r = multipart("/home/me/shell.jsp", "<% evil %>");
        // A .jsp name is not in the allowed list, so nothing is saved or reported; an empty file
        // name is skipped the same way.
        assertEquals("title=My title files=[] type=null", r.body());
        assertFalse(new File(uploads, "shell.jsp").exists());
        assertEquals("title=My title files=[] type=null", multipart("", "").body());
    }

    static HttpResponse<String> multipart(String filename, String data) throws Exception {
        String b = "----b0undary";
        // The file part comes first and then the title part, and the final boundary ends with two
        // dashes.
        String body = "--" + b + "\r\n"
            + "Content-Disposition: form-data; name=\"file\"; filename=\"" + filename + "\"\r\n"
            + "Content-Type: image/tiff\r\n\r\n" + data + "\r\n"
            + "--" + b + "\r\n"
            + "Content-Disposition: form-data; name=\"title\"\r\n\r\nMy title\r\n"
            + "--" + b + "--\r\n";
        // Encoded as ISO-8859-1 so each character of data is sent as exactly one byte.
        return send(HttpRequest.newBuilder(URI.create(base + "/form"))
            .header("Content-Type", "multipart/form-data; boundary=" + b)
            .POST(HttpRequest.BodyPublishers.ofByteArray(body.getBytes(StandardCharsets.ISO_8859_1))));
    }
}

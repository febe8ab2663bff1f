/*
 * Calls the 004_util library classes directly, one test per area: file helpers, text and XML
 * string helpers, XSLT calls, an XPath-driven visitor, string distance, JPEG scaling, duration
 * formatting, timing and messages, configuration beans, and JDBC connection lookup. Files go into
 * a per-test temporary folder, and console output is caught through ProgramsTest.stdout. The
 * connection test first binds an in-memory H2 data source into JNDI and then reads a pool
 * definition from test resources, so the steps inside it must keep their order.
 */
package edu.ucsd.library.util;

import static org.junit.jupiter.api.Assertions.*;

import edu.ucsd.library.util.db.ConnectionConfig;
import edu.ucsd.library.util.db.ConnectionWrapper;
import edu.ucsd.library.util.db.DataSourceConfigParser;
import edu.ucsd.library.util.filter.FileExtensionFilter;
import edu.ucsd.library.util.text.Levenshtein;
import edu.ucsd.library.util.xml.XmlTransformer;
import edu.ucsd.library.util.xml.XmlVisitor;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.naming.NamingException;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

import org.dom4j.Element;
import org.eclipse.jetty.plus.jndi.Resource;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/** The library calls of 004_util. */
class LibraryTest
{
    /**
     * Puts the root element's text into an out element whose p attribute carries the stylesheet
     * parameter p, which comes out empty when no value is passed; omit-xml-declaration keeps the
     * expected strings free of a declaration.
     */
    static final String COPY_XSL = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
        + "<xsl:param name='p'/><xsl:output omit-xml-declaration='yes'/>"
        + "<xsl:template match='/*'><out p='{$p}'><xsl:value-of select='.'/></out></xsl:template></xsl:stylesheet>";

    /**
     * JUnit makes a fresh folder for each test and removes it afterwards, so file names can repeat
     * across tests.
     */
    @TempDir Path tmp;

    @Test
    void fileUtilsReadWriteCopyAndList() throws Exception {
        File f = tmp.resolve("f.txt").toFile();
        // The order matters: "b" is written, "c" appended to give "bc", then "a" prepended to give
        // "abc".
        FileUtils.stringToFile("b", f.getPath());
        FileUtils.appendToFile("c", f.getPath());
        FileUtils.prependToFile("a", f.getPath());
        assertEquals("abc", FileUtils.fileToString(f));
        FileUtils.copy(f.getPath(), tmp.resolve("g.txt").toString());
        // The file has no line break, so it reads back as a single line.
        assertEquals(Arrays.asList("abc"), FileUtils.readFileToVector(tmp.resolve("g.txt").toString()));
        // Each failure surfaces as an IOException: a missing source (with a recognisable message),
        // a destination whose parent folders do not exist, and confirmDir given a regular file.
        IOException ex = assertThrows(IOException.class, () -> FileUtils.copy("nosuch", tmp.resolve("h").toString()));
        assertTrue(ex.getMessage().contains("no such source file"));
        assertThrows(IOException.class, () -> FileUtils.copy(f.getPath(), tmp.resolve("no/dir/h").toString()));
        assertThrows(IOException.class, () -> FileUtils.confirmDir(f));

        // the collection folders among the subfolders; files and other names are left out
        File top = tmp.resolve("top").toFile();
        // Only bb1 is both a folder and in the wanted list: bb2 is a folder but unlisted, bb3 is
        // listed but a file, and bb9 does not exist.
        new File(top, "bb1/x").mkdirs();
        new File(top, "bb2").mkdirs();
        FileUtils.stringToFile("", new File(top, "bb3"));
        ArrayList dirs = FileUtils.getCollectionDirListing(top, new ArrayList(Arrays.asList("bb1", "bb3", "bb9")));
        assertEquals(Arrays.asList(new File(top, "bb1")), dirs);
        // A missing parent folder yields an empty list, not an exception.
        assertEquals(0, FileUtils.getCollectionDirListing(new File(top, "none"), new ArrayList()).size());

        FileUtils.stringToFile("", new File(top, "a.tif"));
        // The filter passes a.tif but none of the bb entries, so top.list returns exactly one
        // name.
        assertEquals(Arrays.asList("a.tif"), Arrays.asList(top.list(new FileExtensionFilter(".tif"))));
        // deleteDir removes a non-empty tree, nested bb1/x included, and reports success.
        assertTrue(FileUtils.deleteDir(top));
        assertFalse(top.exists());
    }

    @Test
    void textUtilsRules() throws Exception {
        // Matches are replaced left to right without overlap: the first "aa" becomes "b" and the
        // trailing "a" is left, giving "ba".
        assertEquals("ba", TextUtils.strReplace("aaa", "aa", "b"));
        assertEquals("b", TextUtils.cropString("a[b]c", "[", "]", false));
        assertEquals("[b]", TextUtils.cropString("a[b]c", "[", "]", true));
        assertNull(TextUtils.cropString("abc", "[", "]", true));
        // The limit is not a plain character count: "éab" has three characters, yet only "éa" fits
        // within 5.
        assertEquals("\u00e9a", TextUtils.limitLength("\u00e9ab", 5));
        // " b" counts as a duplicate of "b", so lines are compared trimmed, and the result is
        // sorted with each line ending in a newline.
        assertEquals("a\nb\n", TextUtils.removeDuplicates(new StringReader("b\na\n b\n")));
        assertEquals("&lt;a &amp; &apos;b&apos;&gt;", TextUtils.xmlString("<a & 'b'>"));
        // Ç, é and ß map to C, e and SS, and € has no Latin-1 replacement, so it is dropped.
        assertEquals("CaeSS", TextUtils.removeAccentsLatin1("\u00c7a\u00e9\u20ac\u00df"));
        // The leading space is trimmed before padding, so " 42" becomes "42" and then gets three
        // zeros to reach length 5.
        assertEquals("00042", TextUtils.addLeadingChars(" 42", '0', 5));
        // An unparsable string returns the supplied default.
        assertEquals(7L, TextUtils.getLong("x", 7));
        // Whitespace goes first ("a, 1." to "a,1."), then punctuation, leaving "a1".
        assertEquals("a1", TextUtils.removePunctuation(TextUtils.removeWhiteSpace("a, 1.")));
        assertEquals("e", TextUtils.removeAccents("\u00e9", "ISO-8859-1"));
        assertThrows(IOException.class, () -> TextUtils.removeBlank(tmp.resolve("none").toString()));
    }

    @Test
    void xmlUtilsEncodeAndParse() throws Exception {
        // Non-ASCII characters become decimal references, and the double quote gets its named
        // entity.
        assertEquals("&lt;&#233;&quot;&amp;&gt;", XmlUtils.xmlEncode("<\u00e9\"&>"));
        assertEquals("<a/>", XmlUtils.removeXmlDecl("<?xml version=\"1.0\"?><a/>"));
        // Only the XML declaration is removed; a following processing instruction stays.
        assertEquals("<?p?><a/>", XmlUtils.removeXmlDecl("<?xml version=\"1.0\"?><?p?><a/>"));
        // A surrogate pair is encoded as one reference to its code point, not as two separate
        // references.
        assertEquals("&#128512;", XmlUtils.xmlEncode("\ud83d\ude00"));
        Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new org.xml.sax.InputSource(new StringReader("<a><b/><c/><b/></a>")));
        // Only direct children named b are counted: two of the three.
        assertEquals(2, XmlUtils.getChildrenByTagName(d.getDocumentElement(), "b").length);
        // toString serialises without a declaration, and xmlToString adds one.
        assertEquals("<a><b/><c/><b/></a>", XsltUtil.toString(d));
        assertTrue(XsltUtil.xmlToString(d).startsWith("<?xml"));

        // A one-element array lets the anonymous handler change a count the test can read
        // afterwards; a and b give two start events.
        int[] count = {0};
        XmlUtils.getEvents("<a><b/></a>", new DefaultHandler() {
            public void startElement(String u, String l, String q, org.xml.sax.Attributes a) { count[0]++; }
        });
        assertEquals(2, count[0]);
        // The parse error reaches the caller as SAXParseException; getEvents does not swallow it.
        assertThrows(SAXParseException.class, () -> XmlUtils.getEvents("<a><b></a>", new DefaultHandler()));
    }

    @Test
    void xsltCallsPassParametersAndReportFailures() throws Exception {
        Map params = new HashMap();
        params.put("p", "v");
        // The map's entry is handed to the transformer as the parameter p, giving p="v".
        assertEquals("<out p=\"v\">x</out>", XsltUtil.xslt(TransformerFactory.newInstance(), params,
            new StreamSource(new StringReader(COPY_XSL)), new StreamSource(new StringReader("<a>x</a>"))).toString());
        // This overload passes no parameters, so p is empty.
        assertEquals("<out p=\"\">x</out>", XsltUtil.xslt(COPY_XSL, "<a>x</a>").toString());

        // performXslt takes the document first and the stylesheet second.
        assertEquals("<out p=\"\">y</out>", XmlTransformer.performXslt("<a>y</a>", COPY_XSL));
        // an external entity is read as empty
        assertEquals("<out p=\"\">[]</out>", XmlTransformer.performXslt(
            "<!DOCTYPE a [<!ENTITY e SYSTEM 'file:///etc/hostname'>]><a>[&e;]</a>", COPY_XSL));
        File xsl = tmp.resolve("c.xsl").toFile(), xml = tmp.resolve("c.xml").toFile();
        FileUtils.stringToFile(COPY_XSL, xsl);
        FileUtils.stringToFile("<a>z</a>", xml);
        StringWriter sw = new StringWriter();
        // Both inputs are file URLs, and the result is written to the PrintWriter with no
        // declaration.
        XmlTransformer.transform(xml.toURI().toURL(), xsl.toURI().toURL(), new PrintWriter(sw));
        assertEquals("<out p=\"\">z</out>", sw.toString());
        sw = new StringWriter();
        // With this overload, a failure is written into the writer as text containing "is
        // malformed" rather than thrown.
        XmlTransformer.transform("<a/>", xsl.getPath(), new PrintWriter(sw));
        assertTrue(sw.toString().contains("is malformed"), sw.toString());
    }

    @Test
    void xmlVisitorSeesEachMatchInOrder() throws Exception {
        List seen = new ArrayList();
        XmlVisitor.visit("/list/item", new XmlVisitor() {
            public void accept(Element e) { seen.add(e.attributeValue("n")); }
        }, new StringReader("<list><item n='1'/><skip n='0'/><item n='2'><item n='9'/></item></list>"));
        // Only item elements directly under list match: skip is ignored, and the nested item n=9
        // sits at /list/item/item, so it is not seen; matches arrive in document order.
        assertEquals(Arrays.asList("1", "2"), seen);
    }

    @Test
    void levenshteinDistanceFiltersReorderAndEquivalents() throws Exception {
        assertEquals(3, new Levenshtein("kitten", "sitting").getDistance());
        Levenshtein l = new Levenshtein("Hello, World", "hello world");
        assertEquals(3, new Levenshtein("Hello, World", "hello world").getDistance());
        l.ignoreCase();
        l.ignorePunctuation();
        // Once case and punctuation are ignored, the strings are equal, scoring 100.
        assertEquals(100.0F, l.computePercentage());
        // One differing letter in five passes at a threshold of 79 but fails at 80; any change to
        // the percentage formula or to the comparison moves this boundary.
        assertTrue(new Levenshtein("abcde", "abcdx").isSimilar(79.0F));
        assertFalse(new Levenshtein("abcde", "abcdx").isSimilar(80.0F));
        l = new Levenshtein("red brick house", "house red brick");
        // reorder(90) rearranges the words so that strings with the same words in a different
        // order end at distance 0.
        l.reorder(90.0F);
        assertEquals(0, l.getDistance());
        l = new Levenshtein("a, b", "a, b");
        // Reordering identical strings that contain punctuation must leave them at 100.
        l.reorder(90.0F);
        assertEquals(100.0F, l.computePercentage());
        File eq = tmp.resolve("eq.txt").toFile();
        // A line of the equivalence file lists words that count as the same, so "st" matches
        // "street" and the distance drops to 0.
        FileUtils.stringToFile("street st str\n", eq);
        l = new Levenshtein("12 main st", "12 main street");
        l.allowWordEquivalence(eq.getPath());
        assertEquals(0, l.getDistance());
    }

    @Test
    void jpegUtilsLoadScaleAndGray() throws Exception {
        File f = tmp.resolve("i.jpg").toFile();
        ImageIO.write(new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB), "jpg", f);
        BufferedImage img = JPEGUtils.loadBufferedImage(f.getPath());
        // The 80x60 image is fitted inside 40x40 with its aspect kept: width limits the scale to
        // 0.5, so height becomes 30.
        BufferedImage small = JPEGUtils.scaleToSize(40, 40, img);
        assertEquals(40, small.getWidth());
        assertEquals(30, small.getHeight());
        assertEquals(1, JPEGUtils.convertToGrayscale(small).getColorModel().getNumColorComponents());
        // A missing file gives null rather than an exception.
        assertNull(JPEGUtils.loadBufferedImage(tmp.resolve("nosuch.jpg").toString()));
    }

    @Test
    void durationBreaksDownAndFoldsUnusedUnits() {
        // 90061001 ms is exactly one day, hour, minute, second and millisecond, so five slots hold
        // 1 and the weeks, months and years slots hold 0.
        assertArrayEquals(new double[] {1, 1, 1, 1, 1, 0, 0, 0}, Duration.getValues(90061001L));
        // With no day field in the pattern, the day folds into hours: 24 + 1 = 25.
        assertEquals("25:01", Duration.format(90061001L, "h:mm"));
        assertEquals("1 days 1h", Duration.format(90061001L, "d 'days' h'h'"));
        // 31556928000 ms is about 365.24 days; "dddd" pads the whole days to four digits and drops
        // the fraction, giving 0365.
        assertEquals("0365", Duration.format(31556928000L, "dddd"));
        // 3723004 ms is 1 h 2 min 3.004 s; with no hour field, minutes become 62, and "s.xxx"
        // prints the seconds with milliseconds.
        assertEquals("62 min 3.004", Duration.format(3723004L, "m 'min' s.xxx"));
    }

    @Test
    void timingAndMessages() throws Exception {
        assertTrue(new StopWatch("w").lap("a").matches("w \\[a\\] Total: \\d+ Delta: \\d+"));
        CountDownLatch fired = new CountDownLatch(1);
        Object[] got = new Object[1];
        // The callback receives the object "tick" after a one-unit delay; the daemon flag keeps
        // the timer thread from holding the JVM open, and the latch bounds the wait to five
        // seconds.
        Timer t = new Timer(o -> { got[0] = o; fired.countDown(); }, 1, "tick");
        t.setDaemon(true);
        t.start();
        assertTrue(fired.await(5, TimeUnit.SECONDS));
        assertEquals("tick", got[0]);

        String s = ProgramsTest.stdout(() -> {
            LogUtils.trace("hello");
            MessageListener m = new DefaultMessageListener();
            m.eventInfo(MessageListener.VERBOSE, "hidden");
            m.eventInfo(MessageListener.WARN, "shown");
            m.eventAbort("bad");
        });
        // trace prefixes its text and ends with ": hello"; the default listener hides VERBOSE but
        // shows WARN, and eventAbort appends ", skipping.".
        assertTrue(s.matches("(?s).+: hello\\Rshown\\Rbad, skipping.\\R"), s);
    }

    @Test
    void configBeansAreProperties() {
        Map m = new HashMap();
        m.put("host", "h");
        m.put("tsname", "ts");
        // toXML emits the fields in name order, and the unset path prints as the text null.
        assertEquals("<host>h</host><path>null</path><tsname>ts</tsname>", new AllegroGraphConfig(m).toXML());
        TripleStoreProperties tp = new TripleStoreProperties();
        tp.setImplName("a.Impl");
        // setImplName is stored under the className property, readable through getProperty or
        // getClassName.
        assertEquals("a.Impl", tp.getProperty("className"));
        FileStoreProperties fp = new FileStoreProperties();
        fp.setImplName("b.Impl");
        fp.setBaseDir("/d");
        assertEquals("b.Impl", fp.getClassName());
        assertEquals("/d", fp.getProperty("baseDir"));
    }

    /** config-ds.xml (test resources) names the pool "pool": a missing data source and jdbc/util. */
    @Test
    void connectionWrapperFindsDataSourcesInJndiAndConfigDs() throws Exception {
        JdbcDataSource ds = new JdbcDataSource();
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so each lookup
        // reaches the same database.
        ds.setURL("jdbc:h2:mem:util;DB_CLOSE_DELAY=-1");
        new Resource("jdbc/util", ds); // server-wide JNDI entry, as jetty.xml makes it

        // The pool lists its two names in file order.
        assertEquals(Arrays.asList("jdbc/missing", "jdbc/util"),
            new DataSourceConfigParser().getDataSourceConfigs().get("pool"));
        for (int i = 0; i < 4; i++) {
            // a random member is tried first; a failing one hands on to the others
            try (Connection c = ConnectionWrapper.getConnection("pool")) { assertTrue(c.isValid(1)); }
        }
        // A plain JNDI name works without going through the pool.
        try (Connection c = ConnectionWrapper.getConnection("jdbc/util")) { assertTrue(c.isValid(1)); }
        // A missing name on its own has nothing to fall back on, so the NamingException reaches
        // the caller.
        assertThrows(NamingException.class, () -> ConnectionWrapper.getConnection("jdbc/missing"));

        ConnectionConfig cc = new ConnectionConfig();
        cc.setDataSourceRef("jdbc/missing");
        cc.setDriver("org.h2.Driver");
        cc.setUrl("jdbc:h2:mem:util");
        // The reference names no JNDI entry, so the connection here comes through the driver and
        // URL.
        try (Connection c = ConnectionWrapper.getConnection(cc);
             ResultSet rs = c.createStatement().executeQuery("select 1")) {
            assertTrue(rs.next());
        }
        cc.setDriver("no.such.Driver");
        // With the reference still missing, the unknown driver class is loaded and its
        // ClassNotFoundException propagates.
        assertThrows(ClassNotFoundException.class, () -> ConnectionWrapper.getConnection(cc));
    }
}

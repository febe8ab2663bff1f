package edu.ucsd.library.util;

import static org.junit.jupiter.api.Assertions.*;

import edu.ucsd.library.util.xml.BatchTransform;
import edu.ucsd.library.util.xml.BlockTransformer;
import edu.ucsd.library.util.xml.Highlighter;
import edu.ucsd.library.util.xml.Validate;
import edu.ucsd.library.util.xml.XmlCleaner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The programs of 004_util, each called through its main as a user runs it. */
class ProgramsTest
{
    /** Gives &lt;r f="filename"&gt;n&lt;/r&gt; for the root element's attribute n. */
    static final String XSL = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
        + "<xsl:param name='filename'/><xsl:output method='xml' omit-xml-declaration='yes'/>"
        + "<xsl:template match='/*'><r f='{$filename}'><xsl:value-of select='@n'/></r></xsl:template></xsl:stylesheet>";
    /** BlockHandler hands over the document read so far (dom4j's DocumentSource(Node) takes the node's
        document), in which the current match is the only item left; an item with @bad fails. */
    static final String BLOCK_XSL = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'"
        + " xmlns:j='http://xml.apache.org/xalan/java' exclude-result-prefixes='j'>"
        + "<xsl:template match='/'><xsl:apply-templates select='//item'/></xsl:template><xsl:template match='item'>"
        + "<xsl:if test='@bad'><xsl:value-of select='j:no.Such.fail()'/></xsl:if>"
        + "<r><xsl:value-of select='@n'/></r></xsl:template></xsl:stylesheet>";

    @TempDir Path tmp;

    interface Main { void run() throws Exception; }

    static String stdout(Main m) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, "UTF-8"));
        try { m.run(); } finally { System.setOut(old); }
        return buf.toString("UTF-8");
    }

    File write(String name, String text) throws Exception {
        File f = tmp.resolve(name).toFile();
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    @Test
    void durationPrintsWordsAndTheAverageYear() throws Exception {
        String s = stdout(() -> Duration.main(new String[] {"90061001"}));
        assertTrue(s.startsWith("0 years, 0 months, 0 weeks, 1 days, 1 hours, 1 minutes, 1 seconds"), s);
        assertTrue(s.contains("There are:  365 days  and (05:48:"), s);
    }

    @Test
    void xsltUtilTransformsAFileAndReportsAMalformedOne() throws Exception {
        File xsl = write("t.xsl", XSL), out = tmp.resolve("out.xml").toFile();
        XsltUtil.main(new String[] {xsl.getPath(), write("a.xml", "<a n='7'/>").getPath(), out.getPath()});
        assertEquals("<r f=\"\">7</r>", FileUtils.fileToString(out).trim());

        File out2 = tmp.resolve("out2.xml").toFile();
        String s = stdout(() -> XsltUtil.main(new String[] {xsl.getPath(),
            write("b.xml", "<a n='7'>").getPath(), out2.getPath()}));
        assertTrue(s.contains("TransformerException"), s);
        assertFalse(out2.exists());
    }

    @Test
    void batchTransformWritesEachResultInTheWorkingDirectoryAndSkipsABadFile() throws Exception {
        File dir = tmp.resolve("in").toFile();
        write("in/a.xml", "<a n='1'/>");
        write("in/b.xml", "<a n='2'");
        File xsl = write("t.xsl", XSL);
        File work = tmp.resolve("work").toFile();
        work.mkdir();
        // a new JVM, since the results go to its working directory
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("java.class.path"), BatchTransform.class.getName(),
            dir.getAbsolutePath(), xsl.getAbsolutePath(), "out").directory(work).redirectErrorStream(true).start();
        String log = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor());
        assertTrue(log.startsWith("Error: ") && log.contains(", skipping."), log);
        assertEquals("<r f=\"\">1</r>", FileUtils.fileToString(new File(work, "a.xml.out")).trim());

        // without an extension, every result goes to standard output with its file name as parameter
        String s = stdout(() -> BatchTransform.process(dir.getPath(), xsl.getPath(), null,
            new DefaultMessageListener(MessageListener.ERROR)));
        assertTrue(s.contains("<r f=\"a.xml\">1</r>"), s);
    }

    @Test
    void blockTransformerTransformsEachMatchAndSkipsAFailingOne() throws Exception {
        File out = tmp.resolve("out.xml").toFile();
        BlockTransformer.main(new String[] {"/list/item", write("t.xsl", BLOCK_XSL).getPath(),
            write("in.xml", "<list><item n='1'/><item n='2' bad='y'/><other n='9'/><item n='3'/></list>").getPath(),
            out.getPath(), "results"});
        String s = FileUtils.fileToString(out).replaceAll("\\s", "");
        assertEquals("<results><r>1</r><r>3</r></results>", s);
    }

    @Test
    void highlighterWrapsWholeWordsWhateverTheirCase() throws Exception {
        File f = write("h.xml", "<p>The Red house, reddish, built in 1971.</p>");
        String s = stdout(() -> Highlighter.main(new String[] {f.getPath(), "red", "1971"}));
        assertEquals("<p>The <span class=\"searchword\">Red</span> house, reddish, built in "
            + "<span class=\"searchword\">1971.</span></p>", s.trim());
        org.dom4j.Document d = org.dom4j.DocumentHelper.parseText("<d><p>A <b>red</b> red</p><q>red</q></d>");
        Highlighter.highlight(d.getRootElement().element("p"), java.util.List.of("red"), "i", null, null);
        assertEquals("<d><p>A <b><i>red</i></b> <i>red</i></p><q>red</q></d>", d.getRootElement().asXML());
    }

    @Test
    void validateReportsWellFormednessAndDeclaredEncoding() throws Exception {
        File ok = write("ok.xml", "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<a/>");
        assertEquals("check: OK (ISO-8859-1)", stdout(() -> Validate.main(new String[] {ok.getPath(), "check"})).trim());
        File bad = write("bad.xml", "<a><b></a>");
        assertEquals("Validate: FAIL", stdout(() -> Validate.main(new String[] {bad.getPath()})).trim());
        assertEquals("no declaration", new Validate(bad).getEncoding());
    }

    @Test
    void xmlCleanerDropsForbiddenCharactersAndReferences() throws Exception {
        File in = write("dirty.xml", "<r><a>x\u0001y\tz&#2;&#31;&#32;</a>\r\n<b>\u00e9\u001f</b></r>");
        File out = tmp.resolve("clean.xml").toFile();
        XmlCleaner.main(new String[] {"UTF-8", in.getPath(), out.getPath()});
        assertEquals("<r><a>xy\tz&#32;</a>\n<b>\u00e9</b></r>\n", Files.readString(out.toPath()));
        assertTrue(new Validate(out).isValid());
    }
}

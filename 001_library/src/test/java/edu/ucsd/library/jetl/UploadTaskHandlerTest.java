/*
 * Exercises UploadTaskHandler, which writes to SRB, and LocalStoreUploadTaskHandler, which writes
 * to a LocalStore under handlers/store, one mode at a time. The modes are full upload, file-only,
 * JHOVE-only, replace, child components and failed extraction. All tests share one SRB connection,
 * one store connection and one TripleStoreUtils opened in open after a reseed. Each test sets its
 * own subject ids of the form bb900000NN so their statements do not mix.
 */
package edu.ucsd.library.jetl;

import static edu.ucsd.library.Fixtures.COLLECTION;
import static edu.ucsd.library.Fixtures.meta;
import static edu.ucsd.library.Fixtures.read;
import static edu.ucsd.library.Fixtures.srbFile;
import static edu.ucsd.library.Fixtures.text;
import static edu.ucsd.library.Fixtures.tiff;
import static edu.ucsd.library.Fixtures.values;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.sdsc.grid.io.srb.SRBFileSystem;
import edu.ucsd.itd.dams.utilities.share.TripleStoreUtils;
import edu.ucsd.library.Fixtures;
import edu.ucsd.library.jetl.jhove.KBDataObject;
import edu.ucsd.library.resources.SRBSystem;
import edu.ucsd.library.resources.TripleStoreConnection;
import edu.ucsd.library.xdre.srb.Checksum;
import edu.ucsd.library.xdre.srb.LocalStore;
import edu.ucsd.library.xdre.triplestore.TripleStore;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The upload handlers' modes and checks, into the SRB stand-in and into a LocalStore.
 */
public class UploadTaskHandlerTest {
    /**
     * Holds the input files and the LocalStore folder; it is emptied once, before any test.
     */
    private static final File DIR = new File("handlers");
    private static SRBFileSystem srb;
    private static TripleStore ts;
    private static TripleStoreUtils tsUtils;
    private static LocalStore store = new LocalStore(new File(DIR, "store").getPath());

    @BeforeAll
    static void open() throws Exception {
        Fixtures.seed();
        Fixtures.delete(DIR);
        srb = SRBSystem.getSRBFileSystem();
        ts = TripleStoreConnection.getTripleStore();
        tsUtils = new TripleStoreUtils(ts, "ts/test");
    }

    @AfterAll
    static void close() throws Exception {
        ts.close();
        srb.close();
    }

    private static UploadTaskHandler handler(String contentId, File file, String ark) {
        // Each call builds a fresh handler with a fixed subject id, so a flag set on one handler
        // never carries into the next execute.
        UploadTaskHandler h = new UploadTaskHandler(contentId, file.getPath(), COLLECTION, srb, tsUtils);
        h.setSubjectId(ark);
        return h;
    }

    private static LocalStoreUploadTaskHandler local(File file, String ark) {
        // The local handler is always given an empty content id here.
        LocalStoreUploadTaskHandler h = new LocalStoreUploadTaskHandler("", file.getPath(), COLLECTION, store, tsUtils);
        h.setSubjectId(ark);
        return h;
    }

    @Test
    void uploadAllThenFilesOnlySendsOnlyAChangedFile() throws Exception {
        File tif = tiff(new File(DIR, "all.tif"));
        assertTrue(handler("", tif, "bb90000001").execute());
        File stored = srbFile("bb90000001", "20775-bb90000001-1-1.tif");
        assertEquals("TIFF", meta(stored).getProperty("Format"));
        // The lookup goes by the source file, not by the handler's subject id: a handler set to
        // bb90000099 still reports the ark the file was first loaded under.
        assertEquals(TripleStoreUtils.ARK_NAMESPACE + "bb90000001", handler("", tif, "bb90000099").isFileLoaded());

        // The time is set to 1000 ms so an untouched SRB file can be told apart from one that was
        // sent again.
        stored.setLastModified(1000L);
        UploadTaskHandler files = handler("", tif, "bb90000001");
        files.setFileUploadOnly(true);
        assertTrue(files.execute());
        // The source is unchanged, so the file-only upload leaves the stored copy alone and its
        // time stays 1000.
        assertEquals(1000L, stored.lastModified());

        // Overwriting the TIFF with text changes its content, so this time the file-only upload
        // must replace the stored copy.
        text(tif, "changed");
        files = handler("", tif, "bb90000001");
        files.setFileUploadOnly(true);
        assertTrue(files.execute());
        assertEquals("changed", read(stored));
    }

    @Test
    void jhoveOnlyDescribesTheFileWithoutSendingIt() throws Exception {
        UploadTaskHandler h = handler("", tiff(new File(DIR, "jhove.tif")), "bb90000002");
        h.setJhoveUploadOnly(true);
        assertTrue(h.execute());
        // JHOVE-only writes the description (rdf.xml and the format statement) but neither the
        // file itself nor the collection statement.
        assertFalse(srbFile("bb90000002", "20775-bb90000002-1-1.tif").exists());
        assertTrue(srbFile("bb90000002", "20775-bb90000002-rdf.xml").isFile());
        assertEquals(List.of("TIFF"), values(ts, "bb90000002", "bb37551253"));
        assertEquals(List.of(), values(ts, "bb90000002", "bb98644023"));
    }

    @Test
    void replaceSwapsTheTechnicalMetadata() throws Exception {
        File src = text(new File(DIR, "replace.txt"), "v1");
        assertTrue(handler("", src, "bb90000003").execute());
        assertTrue(local(src, "bb90000004").execute());
        text(src, "version 2");
        UploadTaskHandler h = handler("", src, "bb90000003");
        h.setReplace(true);
        assertTrue(h.execute());
        // With replace set, the statement now holds the value for the new content (9) instead of
        // the first upload's.
        assertEquals(List.of("9"), values(ts, "bb90000003", "bb9898527w"));
        assertEquals(List.of(COLLECTION), values(ts, "bb90000003", "bb98644023"));

        // the local store handler keeps a subject's statements unless it replaces them
        assertTrue(local(src, "bb90000004").execute());
        // The source has changed to its 9-character text, but without replace the old value 2
        // remains.
        assertEquals(List.of("2"), values(ts, "bb90000004", "bb9898527w"));
        LocalStoreUploadTaskHandler l = local(src, "bb90000004");
        l.setReplace(true);
        assertTrue(l.execute());
        assertEquals(List.of("9"), values(ts, "bb90000004", "bb9898527w"));
    }

    @Test
    void rejectsShortSubjectIdsAndChildIdsWithoutDashAfterTheArk() throws Exception {
        File src = text(new File(DIR, "child.txt"), "child");
        // A 5-character subject id is rejected before anything is uploaded, with exactly this
        // message.
        Exception e = assertThrows(Exception.class, () -> handler("", src, "bb123").execute());
        assertEquals("Invalid Subject ID: bb123", e.getMessage());

        // This id has an eleventh character where a child id needs a dash after the 10-character
        // ark, so the child upload is refused.
        UploadTaskHandler h = handler("", src, "bb900000055");
        h.setChildComponent(true);
        e = assertThrows(Exception.class, () -> h.execute());
        assertEquals("Invalid subject ID bb900000055 for child component.", e.getMessage());

        UploadTaskHandler child = handler("2", src, "bb90000005");
        child.setChildComponent(true);
        assertTrue(child.execute());
        // With content id 2, the child id is the ark plus -2, recorded on the parent under
        // bb1502546x.
        assertEquals(List.of("bb90000005-2"), values(ts, "bb90000005", "bb1502546x"));
    }

    @Test
    void localStoreKeepsTheFileItsRdfAndJhoveReport() throws Exception {
        File tif = tiff(new File(DIR, "local.tif"));
        LocalStoreUploadTaskHandler h = local(tif, "bb90000006");
        // The JHOVE report can be built before execute; its CRC32 must match the one Checksum
        // computes over the same bytes.
        KBDataObject report = h.getJhoveReport();
        assertEquals("TIFF-hul", report.getReportingModule());
        assertEquals("image/tiff", report.getMIMEtype());
        try (FileInputStream in = new FileInputStream(tif)) {
            assertEquals(Checksum.checksums(in, null, "crc32"), report.getCheckSum_CRC32());
        }
        assertTrue(h.execute());
        File stored = store.getFile("bb90000006", "1-1.tif");
        assertArrayEquals(Files.readAllBytes(tif.toPath()), Files.readAllBytes(stored.toPath()));
        // The store path begins with the stored file's absolute path followed by a tab.
        assertTrue(h.getFileStorePath().startsWith(stored.getAbsolutePath() + "\t"));
        assertTrue(read(store.getFile("bb90000006", "rdf.xml")).contains("<bb37551253>TIFF</bb37551253>"));
        assertEquals(List.of(report.getChecksum_SHA()), values(ts, "bb90000006", "bb11612441"));
        assertEquals(TripleStoreUtils.ARK_NAMESPACE + "bb90000006", local(tif, "bb90000099").isFileLoaded());

        stored.setLastModified(1000L);
        LocalStoreUploadTaskHandler files = local(tif, "bb90000006");
        files.setFileUploadOnly(true);
        assertTrue(files.execute());
        assertEquals(1000L, stored.lastModified());
    }

    @Test
    void failedExtractionRepeatedStepsAndNamesWithoutExtension() throws Exception {
        // a GIF cut short in its header: JHOVE throws an EOFException without a message
        File cut = text(new File(DIR, "cut.gif"), "GIF89a");
        assertFalse(handler("", cut, "bb90000007").execute());
        assertFalse(local(cut, "bb90000008").execute());
        assertFalse(store.getFile("bb90000008", "1-1.gif").exists());

        UploadTaskHandler h = handler("", text(new File(DIR, "notes"), "no extension"), "bb90000009");
        assertTrue(h.execute());
        // A source without an extension is stored with no extension after the component suffix.
        assertTrue(srbFile("bb90000009", "20775-bb90000009-1-1").isFile());
        // the MCAT attributes again, for a file already in SRB
        h.setMcatIngested(false);
        // Running again with mcatIngested cleared must still succeed for a file already in SRB.
        assertTrue(h.execute());

        // the JHOVE data first, then the file
        LocalStoreUploadTaskHandler l = local(text(new File(DIR, "v1.0/notes"), "no extension"), "bb90000010");
        // The JHOVE-only step runs before the full upload on the same handler, and the full upload
        // must still store the file.
        assertTrue(l.uploadJhoveDataOnly(true));
        assertTrue(l.uploadAll());
        assertTrue(store.getFile("bb90000010", "1-1").isFile());
    }
}

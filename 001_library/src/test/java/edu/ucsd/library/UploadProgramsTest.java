/*
 * End-to-end tests of AutoJETL, JETLUploadController.main and JETLUploadController used directly.
 * The minter service is started once on port 80 with its state in arkminter.state, and the store
 * and SRB folder are reseeded before each test. Each test creates input files, runs an upload, and
 * then checks through the triple store and the SRB folder which files got arks and which
 * statements and MCAT attributes were written. Tests that call assertRerunSkips also check that a
 * second run changes nothing.
 */
package edu.ucsd.library;

import static edu.ucsd.library.Fixtures.COLLECTION;
import static edu.ucsd.library.Fixtures.assertRerunSkips;
import static edu.ucsd.library.Fixtures.delete;
import static edu.ucsd.library.Fixtures.meta;
import static edu.ucsd.library.Fixtures.read;
import static edu.ucsd.library.Fixtures.srbFile;
import static edu.ucsd.library.Fixtures.subjectOf;
import static edu.ucsd.library.Fixtures.text;
import static edu.ucsd.library.Fixtures.tiff;
import static edu.ucsd.library.Fixtures.values;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.sdsc.grid.io.srb.SRBFileSystem;
import edu.ucsd.library.resources.ARKMinter;
import edu.ucsd.library.resources.SRBSystem;
import edu.ucsd.library.resources.TripleStoreConnection;
import edu.ucsd.library.stubs.arkminter.MinterService;
import edu.ucsd.library.xdre.triplestore.TripleStore;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * AutoJETL and JETLUploadController as they run here: minter.example is the minter stand-in on
 * port 80 of this machine, the input folders are relative to the working directory.
 */
public class UploadProgramsTest {
    /**
     * Shared by all tests; its state file carries the last minted id from one test to the next, so
     * arks keep advancing.
     */
    private static MinterService minter;

    @BeforeAll
    static void startMinter() throws Exception {
        // A null user and password mean the service asks for no login, matching the empty
        // credentials of the ARKMinter built below.
        minter = new MinterService(80, null, null, new File("arkminter.state"));
        minter.start();
    }

    @AfterAll
    static void stopMinter() {
        minter.stop();
    }

    @BeforeEach
    void seed() throws Exception {
        Fixtures.seed();
    }

    @Test
    void autoJetlUploadsCollectionFoldersOnce() throws Exception {
        // The folder AutoJETL reads. It is deleted first so files left by another run are not
        // uploaded.
        File in = new File("C:\\jetl_test");
        delete(in);
        // Maps is the title seeded for COLLECTION, so files under Maps get arks, while Harbor
        // matches no collection and its file gets none (checked below).
        File map = tiff(new File(in, "Maps/map1.tif"));
        File notes = text(new File(in, "Maps/notes.txt"), "hello");
        text(new File(in, "Harbor/other.txt"), "not a collection");

        AutoJETL.main(new String[0]);

        // A separate connection is used to read back what the program wrote.
        TripleStore ts = TripleStoreConnection.getTripleStore();
        try {
            String ark = subjectOf(ts, "map1.tif");
            assertEquals(List.of(COLLECTION), values(ts, ark, "bb98644023"));
            assertEquals(List.of("TIFF"), values(ts, ark, "bb37551253"));
            // The first component's SRB file keeps the source file's extension.
            File stored = srbFile(ark, "20775-" + ark + "-1-1.tif");
            assertArrayEquals(Files.readAllBytes(map.toPath()), Files.readAllBytes(stored.toPath()));
            Properties meta = meta(stored);
            assertEquals("image/tiff", meta.getProperty("mimetype"));
            assertEquals("20775/" + ark, meta.getProperty("ArkID"));
            // The checksum statement in the store must equal the crc32 attribute stored with the
            // SRB file.
            assertEquals(values(ts, ark, "bb11953778").get(0), meta.getProperty("checksum crc32"));
            assertTrue(read(srbFile(ark, "20775-" + ark + "-rdf.xml")).contains("<bb37551253>TIFF</bb37551253>"));
            String other = subjectOf(ts, "notes.txt");
            // A text file is described as BYTESTREAM rather than by a format module.
            assertEquals("BYTESTREAM", meta(srbFile(other, "20775-" + other + "-1-1.txt")).getProperty("Reporting Module"));
            assertNull(subjectOf(ts, "other.txt"));
        } finally {
            ts.close();
        }
        assertRerunSkips(() -> AutoJETL.main(new String[0]), map, notes);
    }

    @Test
    void controllerMainUploadsTheTifFilesOnce() throws Exception {
        // The folder JETLUploadController.main reads. Only its .tif file is uploaded; readme.txt
        // must get no ark.
        File in = new File("C:\\jetlImages\\complexObject\\single");
        delete(in);
        File scan = tiff(new File(in, "scan.tif"));
        text(new File(in, "readme.txt"), "not a tif");

        JETLUploadController.main(new String[0]);

        TripleStore ts = TripleStoreConnection.getTripleStore();
        try {
            String ark = subjectOf(ts, "scan.tif");
            assertEquals(List.of(COLLECTION), values(ts, ark, "bb98644023"));
            assertEquals("TIFF", meta(srbFile(ark, "20775-" + ark + "-1-1.tif")).getProperty("Format"));
            assertNull(subjectOf(ts, "readme.txt"));
        } finally {
            ts.close();
        }
        assertRerunSkips(() -> JETLUploadController.main(new String[0]), scan);
    }

    @Test
    void controllerGroupsFilesByUploadType() throws Exception {
        File dir = new File("types");
        delete(dir);
        tiff(new File(dir, "simple/s1.tif"));
        text(new File(dir, "simple/sub/s2.txt"), "s2");
        File c1 = tiff(new File(dir, "complex/c1.tif"));
        File c2 = text(new File(dir, "complex/c2.txt"), "c2");
        tiff(new File(dir, "pair/p.tif"));
        tiff(new File(dir, "pair/p-edited.tif"));
        text(new File(dir, "pair/q.txt"), "q");
        // One SRB connection, one store connection and one minter serve all three controllers and
        // the rerun.
        SRBFileSystem srb = SRBSystem.getSRBFileSystem();
        TripleStore ts = TripleStoreConnection.getTripleStore();
        ARKMinter arkMinter = new ARKMinter("http://minter.example/nd/noidu_bd?mint+1", "", "", "");
        String[] folders = {"simple", "complex", "pair"};
        try {
            // The loop index is the upload type and picks the folder of the same position, so type
            // 0 reads simple, 1 complex and 2 pair.
            for (int type = 0; type < 3; type++)
                assertTrue(new JETLUploadController(srb, ts, "ts/test", List.of(new File(dir, folders[type]).getPath()),
                        type, COLLECTION, arkMinter).execute());

            // type 0: each file, subfolders too, is an object of the collection
            String s1 = subjectOf(ts, "s1.tif");
            String s2 = subjectOf(ts, "s2.txt");
            assertNotEquals(s1, s2);
            assertEquals(List.of(COLLECTION), values(ts, s2, "bb98644023"));
            // type 1: the folder is one object; its files are components 1-1, 1-2 in name order
            String ark = subjectOf(ts, "c1.tif").substring(0, 10);
            assertEquals(ark + "-1-2", subjectOf(ts, "c2.txt"));
            assertEquals(List.of(COLLECTION), values(ts, ark, "bb98644023"));
            assertEquals(List.of("2"), values(ts, ark, "bb0239751d"));
            // Only the object, not its component, carries the collection statement.
            assertEquals(List.of(), values(ts, ark + "-1-1", "bb98644023"));
            assertTrue(srbFile(ark, "20775-" + ark + "-1-2.txt").isFile());
            assertTrue(read(srbFile(ark, "20775-" + ark + "-rdf.xml")).contains("<bb0239751d>2</bb0239751d>"));
            // type 2: a file and its edited twin share one ark
            String p = subjectOf(ts, "p.tif");
            // The edited file is stored as a further component of the same ark, with suffix -1-4.
            assertEquals(p + "-1-4", subjectOf(ts, "p-edited.tif"));
            assertNotEquals(p, subjectOf(ts, "q.txt"));

            // Only the complex folder is rerun, and both of its files must be reported as already
            // loaded.
            assertRerunSkips(() -> new JETLUploadController(srb, ts, "ts/test", List.of(new File(dir, "complex").getPath()),
                    1, COLLECTION, arkMinter).execute(), c1, c2);
        } finally {
            ts.close();
            srb.close();
        }
    }

    @Test
    void controllerRenewsBrokenConnections() throws Exception {
        // a store or SRB connection that dropped, as a renewal leaves AutoJETL's for the next folder
        tiff(new File("renew/r.tif"));
        SRBFileSystem srb = SRBSystem.getSRBFileSystem();
        TripleStore ts = TripleStoreConnection.getTripleStore();
        // Both connections are closed before being handed over, so execute only returns true if it
        // opens fresh ones.
        srb.close();
        ts.close();
        assertTrue(new JETLUploadController(srb, ts, "ts/test", List.of("renew"), 0, COLLECTION,
                new ARKMinter("http://minter.example/nd/noidu_bd?mint+1", "", "", "")).execute());
    }

    @Test
    void srbAccountIsASetting() throws Exception {
        // The account comes from the srb.user property. It is cleared in finally so later tests
        // get the default account.
        System.setProperty("srb.user", "loader");
        try {
            assertEquals("loader", SRBSystem.getSRBFileSystem().getUserName());
        } finally {
            System.clearProperty("srb.user");
        }
    }
}

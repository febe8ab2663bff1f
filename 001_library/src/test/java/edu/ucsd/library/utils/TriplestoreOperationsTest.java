/*
 * Tests that TriplestoreOperations picks the collections and their arks out of the triple store
 * that TripleStoreConnection opens. seed writes an N-Triples file under target/agroot-ops and
 * points the allegrograph.root system property at that folder before the store is opened. It then
 * builds one TriplestoreOperations over that store, which every test shares, so no test may change
 * the seeded data. close shuts the store and puts the property back as it was.
 */
package edu.ucsd.library.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.ucsd.library.resources.TripleStoreConnection;
import edu.ucsd.library.xdre.triplestore.TripleStore;
import edu.ucsd.library.xdre.triplestore.TripleStoreException;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The collections are read from the store the programs open, seeded as N-Triples: a collection
 * is a subject with category bb36527497 under bb98644023 and a title under bb3652744n.
 */
public class TriplestoreOperationsTest {
    /**
     * Prefix for every subject and predicate IRI, so triple() can be called with bare ark ids.
     */
    private static final String NS = "http://libraries.ucsd.edu/ark:/20775/";

    private static TripleStore ts;
    private static TriplestoreOperations ops;
    private static String savedRoot;

    @BeforeAll
    static void seed() throws Exception {
        File root = new File("target/agroot-ops");
        File dir = new File(root, "pub/data1/ag");
        dir.mkdirs();
        // The file sits at pub/data1/ag/loadRDF2.nt below the root folder that the property will
        // name.
        Writer out = new FileWriter(new File(dir, "loadRDF2.nt"));
        try {
            // Two subjects, bb10588729 and bb2222222x, carry the collection category value and a
            // title; the third subject has a title but another category value.
            out.write(triple("bb10588729", "bb98644023", "bb36527497"));
            out.write(triple("bb10588729", "bb3652744n", "Maps"));
            out.write(triple("bb2222222x", "bb98644023", "bb36527497"));
            out.write(triple("bb2222222x", "bb3652744n", "Old Photos"));
            // a titled object that is not a collection
            out.write(triple("bb33333333", "bb98644023", "bb10588729"));
            out.write(triple("bb33333333", "bb3652744n", "Harbor"));
        } finally {
            out.close();
        }
        // The previous value is kept so that close can restore it; otherwise later tests in the
        // same JVM would see the temporary root.
        savedRoot = System.getProperty("allegrograph.root");
        System.setProperty("allegrograph.root", root.getAbsolutePath());
        ts = TripleStoreConnection.getTripleStore();
        ops = new TriplestoreOperations(ts);
    }

    @AfterAll
    static void close() throws Exception {
        if (ts != null)
            ts.close();
        // A null saved value means the property was unset before, so it is cleared, because
        // System.setProperty rejects a null value.
        if (savedRoot != null)
            System.setProperty("allegrograph.root", savedRoot);
        else
            System.clearProperty("allegrograph.root");
    }

    /**
     * Builds one N-Triples line with full IRIs for subject and predicate and a plain literal as
     * object; e.g. triple("a", "b", "Maps") gives <NS+a> <NS+b> "Maps" . followed by a newline.
     */
    private static String triple(String s, String p, String literal) {
        return "<" + NS + s + "> <" + NS + p + "> \"" + literal + "\" .\n";
    }

    @Test
    void loadsOnlyCollectionsWithTheirArks() {
        // Only the two subjects with the collection category count; bb33333333 has a title but is
        // not a collection.
        assertEquals(2, ops.getCollectionList().size());
        assertTrue(ops.isCollectionName("Maps"));
        assertTrue(ops.isCollectionName("Old Photos"));
        assertFalse(ops.isCollectionName("Harbor"));
        assertEquals("bb10588729", ops.getCollectionArk("Maps"));
        assertEquals("bb2222222x", ops.getCollectionArk("Old Photos"));
    }

    @Test
    void findsTheCollectionFolderWithEitherSeparator() {
        // The collection name is found as a folder anywhere in the path, between '/' or '\\'
        // separators; a folder named after a non-collection title gives null.
        assertEquals("Old Photos", ops.getCollection("/data/jetl_test/Old Photos/box1"));
        assertEquals("Maps", ops.getCollection("C:\\jetl_test\\Maps\\a.tif"));
        assertNull(ops.getCollection("/data/jetl_test/Harbor"));
    }

    @Test
    void unknownCollectionHasNoArk() {
        // Harbor has a title in the store, but it is not a collection, so it has no ark.
        assertNull(ops.getCollectionArk("Unknown"));
        assertNull(ops.getCollectionArk("Harbor"));
    }

    @Test
    void failedQueryIsReported() throws Exception {
        // A second store handle that is closed before use makes the constructor's query fail, and
        // that failure must surface as TripleStoreException.
        TripleStore closed = TripleStoreConnection.getTripleStore();
        closed.close();
        assertThrows(TripleStoreException.class, () -> new TriplestoreOperations(closed));
    }
}

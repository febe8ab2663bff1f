/*
 * Shared setup and checks for the upload tests. seed empties the SRB folder and overwrites the
 * store's N-Triples file with two statements about COLLECTION. tiff and text create input files,
 * and the other helpers read back what an upload left in the store and the SRB folder.
 * assertRerunSkips runs a program a second time while capturing standard output. It then compares
 * snapshots, taken before and after the run, of the store file, the minter state file and the SRB
 * tree's file times.
 */
package edu.ucsd.library;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.ucsd.itd.dams.utilities.share.TripleStoreUtils;
import edu.ucsd.library.jetl.UploadTaskHandler;
import edu.ucsd.library.xdre.triplestore.Identifier;
import edu.ucsd.library.xdre.triplestore.Statement;
import edu.ucsd.library.xdre.triplestore.StatementIterator;
import edu.ucsd.library.xdre.triplestore.TripleStore;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

/**
 * Data for the upload tests: the store the programs open (under -Dallegrograph.root), the SRB
 * stand-in's folder (-Dsrb.root) and source files.
 */
public class Fixtures {
    /**
     * The subject of both seeded statements, and the value the tests expect an uploaded object to
     * carry under bb98644023.
     */
    public static final String COLLECTION = "bb10588729";
    /**
     * If allegrograph.root is unset, File's null parent leaves just the relative path, resolved
     * against the working directory.
     */
    public static final File STORE = new File(System.getProperty("allegrograph.root"), "pub/data1/ag/loadRDF2.nt");
    /**
     * srb.root must be set: new File with a null path throws NullPointerException, which would
     * fail loading this class.
     */
    public static final File SRB = new File(System.getProperty("srb.root"));

    /**
     * Unlike Runnable, run may throw checked exceptions, so program main methods and execute calls
     * fit in a lambda.
     */
    public interface Call {
        void run() throws Exception;
    }

    /** An empty SRB and a store holding the collection Maps (bb10588729). */
    public static void seed() throws IOException {
        // The whole SRB tree goes and the store file is rewritten in full, so nothing from an
        // earlier test survives a seed.
        delete(SRB);
        STORE.getParentFile().mkdirs();
        String ns = TripleStoreUtils.ARK_NAMESPACE;
        Files.writeString(STORE.toPath(), "<" + ns + COLLECTION + "> <" + ns + "bb98644023> \"bb36527497\" .\n"
                + "<" + ns + COLLECTION + "> <" + ns + "bb3652744n> \"Maps\" .\n");
    }

    public static void delete(File file) throws IOException {
        if (file.exists()) {
            try (Stream<Path> paths = Files.walk(file.toPath())) {
                // Reverse order puts children before their parents, for example a/b/c.txt, then
                // a/b, then a. This matters because Files.delete refuses a non-empty directory.
                for (Path p : paths.sorted(Comparator.reverseOrder()).collect(Collectors.toList()))
                    Files.delete(p);
            }
        }
    }

    public static File tiff(File file) throws IOException {
        file.getParentFile().mkdirs();
        // The image is a 40 by 30 RGB picture; the tests only need a real TIFF file for the upload
        // to describe.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "tiff", file);
        return file;
    }

    public static File text(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
        return file;
    }

    public static String read(File file) throws IOException {
        // ISO-8859-1 maps every byte to one character, so any file, binary or text, reads without
        // decoding errors.
        return Files.readString(file.toPath(), java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    /** Where SRBSystem's account keeps an SRB file of the ark. */
    public static File srbFile(String ark, String name) {
        return new File(SRB, "development/home/dataload.ucsd/development/" + UploadTaskHandler.directoryPath(ark) + "/" + name);
    }

    /** The MCAT attributes the SRB stand-in keeps beside the file. */
    public static Properties meta(File file) throws IOException {
        Properties meta = new Properties();
        // The attributes are read from a sibling file with the same name plus .meta, in Properties
        // format.
        try (InputStream in = new FileInputStream(file.getPath() + ".meta")) {
            meta.load(in);
        }
        return meta;
    }

    /** The literals of the subject's predicate. */
    public static List<String> values(TripleStore ts, String subjectId, String predicateId) throws Exception {
        // A null object with a fixed subject and predicate lists every statement of that pair.
        // Only each statement's literal is collected.
        StatementIterator it = ts.listStatements(new Statement(TripleStoreUtils.createIdentifier(subjectId),
                TripleStoreUtils.createIdentifier(predicateId), (Identifier) null));
        List<String> values = new ArrayList<String>();
        while (it.hasNext())
            values.add(it.next().getLiteral());
        return values;
    }

    /** The subject id whose file name (bb50179366) is the name, or null. */
    public static String subjectOf(TripleStore ts, String name) throws Exception {
        // Only the first match is used; its subject URL is cut down to the bare id so it can be
        // passed straight to values and srbFile.
        StatementIterator it = ts.listStatements(new Statement(null, TripleStoreUtils.createIdentifier("bb50179366"), name));
        return it.hasNext() ? TripleStoreUtils.getSubjectIdFromUrl(it.next().getSubject().toString()) : null;
    }

    /** Runs again and checks that each file is reported as loaded before and nothing changed. */
    public static void assertRerunSkips(Call program, File... files) throws Exception {
        String before = snapshot();
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Output is captured with autoflush and restored in finally, so a throwing program does
        // not leave System.out redirected for later tests.
        System.setOut(new PrintStream(buf, true));
        try {
            program.run();
        } finally {
            System.setOut(out);
        }
        for (File file : files)
            assertTrue(buf.toString().contains("File " + file.getAbsolutePath() + " were ingested into DAMS previously"), buf.toString());
        assertEquals(before, snapshot());
    }

    // the store's statements, the minter's last id and the SRB files with their times
    private static String snapshot() throws IOException {
        // arkminter.state is the file MinterService is given in UploadProgramsTest, so a rerun
        // that minted a new ark would change it.
        StringBuffer s = new StringBuffer(read(STORE)).append(read(new File("arkminter.state")));
        try (Stream<Path> paths = Files.walk(SRB.toPath())) {
            // Sorting keeps the listing order stable between the two snapshots. A rewritten SRB
            // file shows up through its changed modification time even when its content is the
            // same.
            for (Path p : paths.sorted().collect(Collectors.toList()))
                s.append(p).append(' ').append(p.toFile().lastModified()).append('\n');
        }
        return s.toString();
    }
}

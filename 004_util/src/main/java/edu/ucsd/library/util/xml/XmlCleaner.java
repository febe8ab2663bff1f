/*
 * Copies a text file line by line in the given encoding through a CharacterFilterReader and
 * removes two numeric character references. Progress is printed to standard error every 10,000
 * lines.
 */
package edu.ucsd.library.util.xml;

import edu.ucsd.library.util.CharacterFilterReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class XmlCleaner {

    public static void clean(String encoding,
        File in,
        File out )
        throws IOException {

        try (BufferedReader r = new BufferedReader(
            new CharacterFilterReader( new InputStreamReader(
            new FileInputStream(in), encoding) ));

        Writer w = new OutputStreamWriter( new FileOutputStream(out), encoding)) {

        int i = 1;
        String line = null;
        while ( (line = r.readLine()) != null) {
            // Checking for & first skips the regex replacements on lines that contain no
            // references.
            if (line.indexOf("&") != -1) {
                // Remove character references that are not allowed.
                line = line.replaceAll("&#2;", "");
                line = line.replaceAll("&#31;", "");
            }
            // readLine drops the line terminator, so every line, including the last, is written
            // ending in a single \n.
            w.write(line + "\n");
            if (i % 10000 == 0) {
                System.err.println("XmlCleaner: " + i);
            }
            i++;
        }

        }
    }

    public static void main(String[] args) throws Exception {
        String enc = null;
        File in = null;
        File out = null;
        try {
            enc = args[0];
            in = new File(args[1]);
            out = new File(args[2]);
        } catch (Exception ex) {
            ex.printStackTrace();
            System.err.println("usage: XmlCleaner encoding infile outfile");
            System.exit(1);
        }
        clean(enc, in, out);
    }
}

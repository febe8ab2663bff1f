/*
 * Checks whether an XML file parses and reads the encoding named in its XML declaration; main
 * prints OK together with that encoding, or FAIL.
 */
package edu.ucsd.library.util.xml;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class Validate  {

    /**
     * One parser is shared by every instance and is built by isValid on first use.
     */
    private static XMLReader parser = null;
    private static Pattern pattern = null;
    private File f;

    public Validate(File f) {
        this.f = f;
    }

    public static void main(String[] args) {
        String message = null;
        String filename = null;
        try {
            filename = args[0];
            if (args.length > 1) {
                message = args[1];
            } else {
                message = "Validate";
            }
        } catch (Exception ex) {
            System.err.println("usage: Validate xmlfile [message]");
            System.exit(1);
        }
        Validate val = new Validate(new File(filename));
        if (val.isValid()) {
            message = message + ": OK (" + val.getEncoding() + ")";
        } else {
            message = message + ": FAIL";
        }
        System.out.println(message);
    }

    public boolean isValid() {
        boolean valid = false;
        try {
            // The default SAX parser does not validate against a DTD, and DefaultHandler throws
            // only on fatal errors, so here valid means well-formed.
            if ( parser == null) {
                parser = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
                parser.setContentHandler(new DefaultHandler());
                parser.setErrorHandler(new DefaultHandler());
            }
            // Through a FileReader the parser receives characters decoded with the platform
            // default charset, so the file's own encoding declaration does not affect decoding.
            try (FileReader r = new FileReader(f)) {
                parser.parse(new InputSource(r));
            }
            valid = true;
        } catch (Exception ex) {
            valid = false;
			ex.printStackTrace();
        }
        return valid;
    }

    public String getEncoding() {
        String enc = null;
        try {
            BufferedReader in = new BufferedReader(new FileReader(f));
            // Only the first line is examined for the declaration.
            String decl = in.readLine();
            in.close();
            if (pattern == null) {
                // Captures the quoted value after encoding=, made of letters, digits, underscores
                // and hyphens, for example UTF-8.
                pattern = Pattern.compile("encoding=['\"]([\\w-]*)['\"]");
            }
            Matcher m = pattern.matcher(decl == null ? "" : decl);
            if (decl != null && decl.indexOf("<?xml") != -1) {
                if (m.find() && m.groupCount() > 0) {
                    enc = m.group(1);
                } else {
                    enc = "encoding not specified";
                }
            } else {
                enc = "no declaration";
            }
        } catch (Exception ex) {
            // Any failure to read the file yields null.
            enc = null;
        }
        return enc;
    }
}

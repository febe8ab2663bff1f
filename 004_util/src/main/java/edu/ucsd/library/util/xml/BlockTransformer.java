/*
 * Streams an XML file, passes each element that matches an XPath to a BlockHandler for
 * transformation, and encloses the handler's output in a named wrapper element.
 */
package edu.ucsd.library.util.xml;

import java.io.File;

import org.dom4j.io.SAXReader;

/**
 * Applies a stylesheet to each element matched by an xpath while streaming the
 * input, writing the results inside a wrapper element.
 */
public class BlockTransformer {

    public static void blockTransform(String xpath, File xslFile, File inFile, File outFile, String wrapper) throws Exception {
        SAXReader reader = new SAXReader();
        BlockHandler handler = new BlockHandler(xslFile, outFile, wrapper);
        reader.addHandler( xpath, handler );
        // Matching elements are handed to the handler as the parse reaches them.
        reader.read( inFile );
        // close writes the closing wrapper tag and closes the output, so it must come after read
        // has finished.
        handler.close();
    }
    
    public static void main(String args[]) throws Exception {
        String xpath = null;
        File xsl = null;
        File in = null;
        File out = null;
        String wrapper = null;
        try {
            xpath = args[0];
            xsl = new File(args[1]);
            in = new File(args[2]);
            out = new File(args[3]);
            wrapper = args[4];
        } catch (Exception ex) {
            // With fewer than five arguments, the run ends here with status 1 before any file is
            // opened.
            System.err.println("usage: BlockTransformer xpath xsl in out wrapper");
            ex.printStackTrace();
            System.exit(1);
        }
        blockTransform(xpath, xsl, in, out, wrapper);
    }
}

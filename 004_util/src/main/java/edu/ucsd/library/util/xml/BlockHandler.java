package edu.ucsd.library.util.xml;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

import org.dom4j.Element;
import org.dom4j.ElementHandler;
import org.dom4j.ElementPath;
import org.dom4j.io.DocumentResult;
import org.dom4j.io.DocumentSource;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * Filter that applies a stylesheet to elements (and their children) matched by an xpath.
 */
class BlockHandler implements ElementHandler {

    private PrintWriter out;
    private Transformer trans;
	private int count;
    XMLWriter writer;
    String wrapper;
    
    /**
     * Writes the closing wrapper tag. Call it only after the whole input has been read.
     */
    public void close() {
        out.println("</" + wrapper + ">\n");
        out.close();
    }
    
    public BlockHandler(File xslFile, File outFile, String wrapper) throws Exception {
        out = new PrintWriter(new FileWriter(outFile));
        // The declaration is suppressed so each transformed element is written without its own XML
        // declaration inside the wrapper.
        OutputFormat format = OutputFormat.createCompactFormat();
        format.setSuppressDeclaration(true);
        writer = new XMLWriter( out, format );
        this.wrapper = wrapper;
        out.println("<" + wrapper + ">\n");
        // One Transformer is reused for every matched element, in sequence.
        try (FileReader xsl = new FileReader(xslFile)) {
        trans = TransformerFactory.newInstance().newTransformer(
            new StreamSource(xsl));
        }
		count = 0;
    }

    /**
     * No need to do anything on start.
     */
    public void onStart( ElementPath path ) {
    }
    
    /**
     * On end, apply the stylesheet to the current element and write the
     * resulting document to the output. We don't need to keep 
     * track of the parent element.
     */
    public void onEnd( ElementPath path ) {
         
        Element row = path.getCurrent();
        try {
            DocumentSource source = new DocumentSource( row );
            DocumentResult result = new DocumentResult();
            trans.transform( source, result );
            writer.write(result.getDocument());
            out.println();
			count += 1;
			
			// Prints every 100th element count to standard output.
			if (count % 100 == 0) {
				
				// progress indication
				System.out.println(count);
			}
        } catch (Exception ex) {
            // A failing element is logged and skipped, and is still detached below.
            ex.printStackTrace();
        }
        // Detaching each processed element keeps the tree small, so large inputs can be streamed.
        row.detach();   // detach it so memory can get reclaimed
    }
}

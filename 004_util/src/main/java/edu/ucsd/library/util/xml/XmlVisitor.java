/*
 * Parses XML from a file, stream, reader or system ID with a dom4j SAXReader and passes each
 * element matching the handler path to the subclass's accept method once that element closes. Each
 * visit call builds a fresh reader.
 */
package edu.ucsd.library.util.xml;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.MalformedURLException;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public abstract class XmlVisitor
{
	public abstract void accept(Element elt);
	

	private static SAXReader getReader(String xpath, XmlVisitor visitor) {
        SAXReader reader = new SAXReader();		
		// Every external entity or DTD resolves to empty input, so none is fetched.
		reader.setEntityResolver(new EntityResolver() {
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		// The helper detaches each matched element after accept, so matched subtrees do not
		// accumulate in the document.
		reader.addHandler(xpath, new XmlVisitorHelper(visitor));
		return reader;
	}


	public static void visit(String xpath, XmlVisitor visitor, File f) throws DocumentException, MalformedURLException {
		getReader(xpath, visitor).read(f);
	}

	public static void visit(String xpath, XmlVisitor visitor, InputStream in) throws DocumentException {
		getReader(xpath, visitor).read(in);
	}

	public static void visit(String xpath, XmlVisitor visitor, Reader r) throws DocumentException {
		getReader(xpath, visitor).read(r);
	}

	public static void visit(String xpath, XmlVisitor visitor, String systemId) throws DocumentException {
		getReader(xpath, visitor).read(systemId);
	}

}

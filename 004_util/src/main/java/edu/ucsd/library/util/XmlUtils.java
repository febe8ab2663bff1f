package edu.ucsd.library.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class XmlUtils {
    
    /**
     <p> Turn special XML characters into escaped ASCII sequences. </p>

     <p> The following characters are escaped: '"', '&amp;', '&lt;', '&gt;', and any
     character with a character code greater than 127.  </p>

     @param  raw  A string to be escaped.
     @return  An escaped version of <var>raw</var>.
  */
	public static String xmlEncode(String raw) {
	int len = raw.length();
	// The capacity starts at the input length, and escapes grow the buffer as needed.
	StringBuffer cooked = new StringBuffer(raw.length());
	for ( int i=0; i<len; ++i ) {
	    char c = raw.charAt(i);
	    switch (c) {
	    case '<':  cooked.append("&lt;");   break;
	    case '>':  cooked.append("&gt;");   break;
	    case '"':  cooked.append("&quot;"); break;
	    case '&':  cooked.append("&amp;");  break;
	    default:
		// Any character at 0x80 or above becomes a decimal character reference. For example, é,
		// with code 233, becomes "&#233;". A surrogate pair gives one reference to its code point.
		if ( c >= 0x80 ) { int cp = raw.codePointAt(i); cooked.append("&#" + cp + ";"); i += Character.charCount(cp) - 1; }
		else             cooked.append(c);
	    }
	}
	return cooked.toString();
    }
	
	public static String removeXmlDecl(String xml){
		// Only a declaration on a single line is removed, since . does not match line breaks. The
		// match ends at the first "?>", so later processing instructions stay.
		return xml.replaceAll("<\\?xml .+?\\?>", "");
	}
	
	/** Return all child nodes with the given name. */
	public static Node[] getChildrenByTagName(Node n, String name) {
	    // Only direct children are examined. getNodeName includes any namespace prefix, so "x:a"
	    // does not match "a".
	    NodeList nl = n.getChildNodes();
	    Node[] nodes = new Node[nl.getLength()];
	    int count = 0;
	    for (int i = 0; i < nl.getLength(); i++) {
		Node n2 = nl.item(i);
		if (n2.getNodeName().equals(name)) {
		    nodes[count] = n2;
		    count++;
		}
	    }
	    // The full-size array is trimmed to the matches found. With no matches, an empty array is
	    // returned.
	    Node nodes2[] = new Node[count];
	    System.arraycopy(nodes, 0, nodes2, 0, count);
	    return nodes2;
	}
	
    /**
     * Generate SAX events from a SAX input source.
     */
    public static void getEvents(InputSource source, 
				    ContentHandler handler) 
	throws IOException, ParserConfigurationException, SAXException {
	// A new factory and parser are created on each call, so no parser state is shared between
	// calls.
	SAXParserFactory factory = SAXParserFactory.newInstance();
	// do not resolve external entities
	factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	SAXParser parser = factory.newSAXParser();
	XMLReader reader = parser.getXMLReader();
	reader.setErrorHandler(new edu.ucsd.library.util.SimpleErrorHandler());
	reader.setContentHandler(handler);
	reader.parse(source);
    }

    /**
     * Generate SAX events from a File object.
     */
    public static void getEvents(File f, 
				    ContentHandler handler) 
    throws IOException, ParserConfigurationException, SAXException {
	FileInputStream in = new FileInputStream(f);
	InputSource source = new InputSource(in);
	try {
	    getEvents(source, handler);
	} finally {
	    in.close();
	}
    } 

    /**
     * Generate SAX events from a string of XML.
     */
    public static void getEvents(String s, ContentHandler handler) 
    throws IOException, ParserConfigurationException, SAXException {
	InputSource source = new InputSource(new StringReader(s));
	getEvents(source, handler);
    }
    
}

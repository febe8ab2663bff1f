/*
 * Runs XSLT transforms and serializes DOM nodes through the JAXP javax.xml.transform API. The many
 * xslt overloads only adapt their inputs: readers, strings and URLs become StreamSources, a
 * missing factory becomes TransformerFactory.newInstance(), and a missing Result becomes a
 * StreamResult over a StringWriter. All of them end in the five-argument method, which builds the
 * Transformer, sets parameters and transforms. Overloads that return a Writer return that
 * StringWriter, which is why main can cast it.
 */
package edu.ucsd.library.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.xml.utils.DefaultErrorHandler;
import org.w3c.dom.Node;

public class XsltUtil {
    
    /**
     * Serializes without an XML declaration or indentation. Any failure is printed and swallowed,
     * so the caller gets whatever reached the writer, possibly an empty string.
     */
    public static String toString(Node node) {
	StringWriter writer = new StringWriter();
	try {
	    TransformerFactory tf = TransformerFactory.newInstance();
	    Transformer trans = tf.newTransformer();
	    trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
	    trans.setOutputProperty(OutputKeys.INDENT, "no");
	    DOMSource source = new DOMSource(node);
	    StreamResult result = new StreamResult(writer);
	    trans.transform(source, result);
	} 
	catch (Exception ex) {
	    ex.printStackTrace();
	}
	return writer.toString();
    }
    
    /**
     * The readers are wrapped but never closed here, so the caller must close them.
     */
    public static Writer xslt(Reader xsl, Reader xml) 
    throws TransformerException {
	StreamSource xmlSource = new StreamSource(xml);   
	StreamSource xslSource = new StreamSource(xsl);  
	return xslt(xslSource, xmlSource);
    }
    
    public static Writer xslt(URL xsl, URL xml) 
    throws TransformerException {
	InputStream xmlStream = null;
	InputStream xslStream = null;
	try {
	    // If either URL cannot be opened, the IOException is thrown as a TransformerException.
	    xslStream = xsl.openStream();
	    StreamSource xslSource = new StreamSource(xslStream);
	    xmlStream = xml.openStream();
	    StreamSource xmlSource = new StreamSource(xmlStream);
	    // The transform finishes inside this call, so the finally block can close both streams
	    // once it returns.
	    return xslt(xslSource, xmlSource);
	} catch(IOException ioe) {
	    throw new TransformerException(ioe);
	} finally {
	    try {
		// xmlStream is still null when opening the stylesheet URL failed, which is why both closes
		// check for null.
		if (xmlStream != null) xmlStream.close();
		if (xslStream != null) xslStream.close();
	    } 
	    catch(IOException ex) {
		// failures while closing are ignored
	    }
	}
    }
    
    public static Writer xslt(String xsl, String xml) 
    throws TransformerException {
	Reader xslReader = new StringReader(xsl);
	Reader xmlReader = new StringReader(xml);
	return xslt(xslReader, xmlReader);
    }
    
    public static Writer xslt(URL xsl, String xml) 
    throws TransformerException {
	InputStream xslStream = null;
	try {
	    xslStream = xsl.openStream();
	    StreamSource xslSource = new StreamSource(xslStream);
	    StreamSource xmlSource = new StreamSource(new StringReader(xml));
	    return xslt(xslSource, xmlSource);
	} catch(IOException ioe) {
	    throw new TransformerException(ioe);
	} finally {
	    try {
		if (xslStream != null) xslStream.close();
	    } 
	    catch(IOException ex) {
		// failures while closing are ignored
	    }
	}
    }

    public static Writer xslt(TransformerFactory fact, 
				    Source xsl, Source xml) 
    throws TransformerException {
	return xslt(fact, null, xsl, xml);
    }
    
    public static Writer xslt(Source xsl, Source xml) 
    throws TransformerException {
	TransformerFactory factory = TransformerFactory.newInstance();
	// A new factory is created on each call, so nothing is cached between transforms.
	return xslt(factory, null, xsl, xml);
    }

    public static Writer xslt(TransformerFactory fact, 
				    Map params, 
				    Source xsl, Source xml) 
    throws TransformerException {
	StringWriter writer = new StringWriter();
	xslt(fact, params, xsl, xml, new StreamResult(writer));
	return writer;
    }
    
    public static void xslt(Source xsl, Source xml, Result result) 
    throws TransformerException {
	TransformerFactory factory = TransformerFactory.newInstance();
	xslt(factory, null, xsl, xml, result);
    }
    
    public static void xslt(Map params, Source xsl, Source xml, Result result) 
    throws TransformerException {
	TransformerFactory factory = TransformerFactory.newInstance();
	xslt(factory, params, xsl, xml, result);
    }

    public static void xslt(TransformerFactory fact, 
				    Source xsl, Source xml, Result result) 
    throws TransformerException {
	xslt(fact, null, xsl, xml, result);
    }

    public static void xslt(TransformerFactory fact, 
				    Map params, 
				    Source xsl, Source xml, Result result) 
    throws TransformerException {
	Transformer transformer  = fact.newTransformer(xsl);
	if (params != null) {
	    // Every key and value must be a String; any other type fails here with a
	    // ClassCastException.
	    for (Iterator it = params.keySet().iterator();it.hasNext();) {
		String attr = (String)it.next();
		String value = (String)params.get(attr);
		transformer.setParameter(attr, value);
	    }
	}
	// Messages the DefaultErrorHandler writes go to a StringWriter that nothing reads, so they are
	// dropped rather than printed.
	transformer.setErrorListener(
	    new DefaultErrorHandler(new PrintWriter(new StringWriter())));
	transformer.transform(xml, result);
    }

    /** Convert an XML document or subtree into an XML string. */
    public static String xmlToString(Node node) throws TransformerException {
	// Unlike toString, this uses the default output properties and lets a TransformerException
	// reach the caller.
	TransformerFactory factory = TransformerFactory.newInstance();
	Transformer transformer  = factory.newTransformer();
	StringWriter sw = new StringWriter();
	transformer.transform(new DOMSource(node), new StreamResult(sw));
	return sw.toString();
    }

    /**
     * Expects the stylesheet path, the XML path and the output path, in that order. Missing
     * arguments throw an uncaught ArrayIndexOutOfBoundsException, while I/O and transform failures
     * are only printed.
     */
    public static void main(String[] args) {
	try {
	    String xsl = FileUtils.fileToString(args[0] );
	    String xml = FileUtils.fileToString(args[1] );
	    StringWriter sw = (StringWriter)xslt(xsl, xml);
	    FileUtils.stringToFile(sw.toString(), args[2]);
	}
	catch ( IOException ioe ) {
	    System.out.println(ioe);
	}
	catch ( TransformerException te ) {
	    System.out.println(te);
	}
    } // end main
}

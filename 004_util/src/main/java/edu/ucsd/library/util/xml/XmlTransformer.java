package edu.ucsd.library.util.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.xml.utils.DefaultErrorHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Static XSLT helpers. transform and performXslt parse every document and stylesheet through
 * saxSource; the xslt methods use the Sources they are given as is.
 */
public class XmlTransformer
{

	int style;

	/** Wrap input in a SAXSource whose parser does not load external entities or DTDs. */
	private static Source saxSource(InputSource input) throws TransformerException {
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// Namespace awareness is needed for the transformer to recognize the xsl: elements of
			// a stylesheet.
			spf.setNamespaceAware(true);
			XMLReader reader = spf.newSAXParser().getXMLReader();
			reader.setEntityResolver(new EntityResolver() {
				public InputSource resolveEntity(String publicId, String systemId) {
					// Each external DTD or entity resolves to empty input, so nothing outside the
					// document itself is read.
					return new InputSource(new StringReader(""));
				}
			});
			return new SAXSource(reader, input);
		} catch (ParserConfigurationException ex) {
			// Parser setup failures become TransformerException, so callers handle a single
			// exception type.
			throw new TransformerException(ex);
		} catch (SAXException ex) {
			throw new TransformerException(ex);
		}
	}

	/** Read xml at url and xslt_url, perform an xslt transformation, and write to out. */		
	public static void transform(URL xml, URL xsl, PrintWriter out) {
		InputStream xmlStream = null, xslStream = null;

		String errorMsg="";
		try
		{
			xmlStream = xml.openStream(); 
            xslStream = xsl.openStream();

			Source xmlSource = saxSource(new InputSource(xmlStream));
			Source stylesheet = saxSource(new InputSource(xslStream));

			TransformerFactory tFactory = TransformerFactory.newInstance();
			Transformer transformer = tFactory.newTransformer(stylesheet);
			transformer.transform(xmlSource, new StreamResult(out));
			
			// out is flushed but never closed; the caller owns the writer.
			out.flush();
		}
		catch(MalformedURLException ex) {
			// Failures are written to out as text rather than thrown, after any output already
			// written. MalformedURLException must be caught before IOException, its superclass.
			out.println("The stylesheet URL, " + xsl + " or XML " + xml + ", is malformed. " + 
							"A MalformedURLException was caught - " + ex);
		} catch(IOException ex) {
			out.println("IOException occured - " + ex);
		} catch(TransformerException ex) {
			out.println("Unable to transform XML with the stylesheet. " + 
							"A TransformerException was caught - " + ex);
		} finally {
	        try {
	            // A stream is still null if opening failed before it was assigned.
	            if (xmlStream != null)
	                xmlStream.close();
	            if (xslStream != null)
	                xslStream.close();
	        }
	        catch (IOException ex) {
	            out.println(errorMsg = "IOException occured - " + ex);
	        }
	    }
	}

	/* For two Strings, call the transformer engine and return the output, or null on failure */
	public static String performXslt(String inputXml, String xslt) {
		try {
			// Here xmlStylesheet holds the stylesheet. A null argument makes StringReader throw
			// NullPointerException, which is not caught.
			Source xmlStylesheet = saxSource(new InputSource(new StringReader(xslt)));
			Source xml = saxSource(new InputSource(new StringReader(inputXml)));
			StringWriter sw = new StringWriter();
			TransformerFactory tFactory = TransformerFactory.newInstance();
			Transformer transformer = tFactory.newTransformer(xmlStylesheet);
			transformer.transform(xml, new StreamResult(sw));
			return sw.toString();
		}
		catch(TransformerException ex) {
		}
		return null;
	}


	/** Transform inputXml String by stylesheetUrl. Write result to out. */
	public static void transform(String inputXml, String stylesheetUrl, PrintWriter out) {
		String errorMsg=null;
		InputStream is = null;
		URL xslUrl = null;

		try {
			// Throws MalformedURLException when the string has no known protocol, such as a bare
			// file path.
			xslUrl = new URL(stylesheetUrl);
			is = xslUrl.openStream();
			Source in = saxSource(new InputSource(new StringReader(inputXml)));
			Source stylesheet = saxSource(new InputSource(is));
			TransformerFactory tFactory = TransformerFactory.newInstance();
			Transformer transformer = tFactory.newTransformer(stylesheet);
			transformer.transform(in, new StreamResult(out));
			out.flush();
		}
		catch(MalformedURLException ex) {
			out.println("The stylesheet URL, " + stylesheetUrl + ", is malformed. " + 
							"A MalformedURLException was caught - " + ex);
		} catch(IOException ex) {
			out.println("IOException occured - " + ex);
		} catch(TransformerException ex) {
			out.println("Unable to transform XML with the stylesheet. " + 
							"A TransformerException was caught - " + ex);
		} finally {
	        try {
	            // is stays null if the URL could not be built or opened.
	            if (is != null) {
	                is.close();
	            }
	        }
	        catch (IOException ex) {
	            out.println(errorMsg = "IOException occured - " + ex);
	        }
	    }
	}

    /** 
    *
    * Lightweight version of the xslt method below.  This version simply does an
    * xslt transformation on the supplied xml source using an event error handler and
    * the given output destination.  No parameters are passed in.
    *
    * @param fact              is the transformer factory
    * @param xsl               is xsl document. 
    * @param xml               is the source xml document
    * @param out               is the output location
    *
    */

   public static void xslt(TransformerFactory fact, Source xsl, Source xml, Result out)
      throws TransformerConfigurationException, TransformerException
   {
      // Passing null params means no stylesheet parameters are set.
      xslt(fact, null, xsl, xml, out);
   }

   /**
    *
    * Do an xslt transformation on the supplied xml source using an event error handler
    * and the given output destination.  Any of the parameters in the hash are set as
    * xslt parameters.
    *
    * @param fact              is the transformer factory
    * @param params            HashMap of params to add to the xsltProcessor
    * @param xsl               is xsl document. 
    * @param xml               is source xml document
    * @param out               is output destination
    *
    */

   public static void xslt(TransformerFactory fact, HashMap params, Source xsl, Source xml, Result out)
      throws TransformerConfigurationException, TransformerException
   {
      /** xslt transform */

      Transformer transformer = fact.newTransformer(xsl);

      // Parameters must be set before transform runs. Every key and value must be a String, or the
      // casts throw ClassCastException.
      if (params != null)
      {
         Iterator it = params.keySet().iterator();
         String attr;
         String value;

         while (it.hasNext())
         {
            attr = (String)it.next();
            value = (String)params.get(attr);
            transformer.setParameter(attr, value);
         }
      }

      // Messages the handler prints go into a StringWriter that is never read, so they are not
      // shown.
      transformer.setErrorListener(new DefaultErrorHandler(new PrintWriter(new StringWriter())));
      transformer.transform(xml, out);
   }

}

package edu.ucsd.library.util;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * SAX error handler: warnings are reported, errors and fatal errors are thrown.
 */
public class SimpleErrorHandler implements ErrorHandler
{
   public void warning(SAXParseException ex)
   {
      System.err.println("Warning: line " + ex.getLineNumber() + ": " + ex.getMessage());
   }

   public void error(SAXParseException ex) throws SAXException
   {
      throw ex;
   }

   public void fatalError(SAXParseException ex) throws SAXException
   {
      throw ex;
   }
}

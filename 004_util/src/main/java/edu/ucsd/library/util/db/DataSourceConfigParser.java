/*
 * Reads an XML resource from the classpath with a SAX parser and builds a map from each
 * datasource's name to a Vector of reference strings, each prefixed with the most recent
 * environment text. getDataSourceConfigs opens the resource, hands parsing to the inner handler,
 * and returns this object's map, which the handler fills as datasource elements close. The handler
 * sets a flag when an element starts and clears it in the next characters event, so that text is
 * taken as the element's value.
 */
package edu.ucsd.library.util.db;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class DataSourceConfigParser
{
  /**
   * Written by the inner handler; it is created once per instance, so repeated
   * getDataSourceConfigs calls on one parser add to or overwrite the same map.
   */
  private Map datasources;

  public DataSourceConfigParser()
  {
    datasources = new HashMap();
  }

  public Map getDataSourceConfigs() throws IOException, SAXException
  {
    // The leading '/' makes getResourceAsStream resolve the path from the classpath root rather
    // than from this package.
    return getDataSourceConfigs("/config-ds.xml", "org.apache.xerces.parsers.SAXParser");
  }

  public Map getDataSourceConfigs(String fileName, String saxParser) throws IOException, SAXException
  {
    // Class.getResourceAsStream gives null when the resource is absent, which leads to the null
    // return below rather than an exception.
    InputStream is = getClass().getResourceAsStream(fileName);
    InputSource source = null;

    System.out.println("attempting to find config file...");

    if (is != null)
    {
      source = new InputSource(is);
      System.out.println("file found!");
    }
    else
    {
      System.out.println("no file found");
      return null;
    }

    // use a SAX parser to get the config
    ContentHandler handler = new DataSourceConfigContentHandler();
    XMLReader parser = XMLReaderFactory.createXMLReader(saxParser);

    parser.setContentHandler(handler);
    try
    {
      parser.parse(source);
    }
    finally
    {
      // The stream is closed even when parsing throws, and the exception still reaches the caller.
      if (is != null)
        is.close();
    }

    return datasources;
  }

  class DataSourceConfigContentHandler implements ContentHandler
  {
    private Locator locator;
    /**
     * Each flag is set in startElement and cleared by the first characters event after it, so only
     * that first text chunk counts as the element's value.
     */
    private boolean isEnvironment, isDataSource, isName, isReference;
    private String environment = "", key = "";
    private Vector references;

    public void setDocumentLocator(Locator locator)
    {
    }

    public void startDocument() throws SAXException
    {
    }

    public void endDocument() throws SAXException
    {
    }

    public void processingInstruction(String target, String data)
    {
    }

    public void startPrefixMapping(String prefix, String uri)
    {
    }

    public void endPrefixMapping(String prefix)
    {
    }

    public void startElement(String namespaceURI, String localName, String rawName, Attributes atts) throws SAXException
    {
      if("environment".equals(rawName))
        isEnvironment = true;
      if("datasource".equals(rawName))
        isDataSource = true;
      if("name".equals(rawName))
        isName = true;
      if("reference".equals(rawName))
        isReference = true;
    }

    public void endElement(String namespaceURI, String localName, String rawName) throws SAXException
    {
      // Stores the collected Vector under the most recent name text, so a later datasource with
      // the same name replaces the earlier entry.
      if("datasource".equals(rawName))
        datasources.put(key, references);
    }

    public void characters(char[] ch, int start, int length)
    {
      String s = new String(ch, start, length);

      if(isEnvironment)
      {
       System.out.println(s);
        // Kept across datasources until another environment element replaces it; it starts as an
        // empty string.
        environment = s;
        isEnvironment = false;
      }

      if(isDataSource)
      {
        // A new Vector per datasource keeps references from mixing between entries; it is made on
        // the first text event inside the datasource, which may be the whitespace before its first
        // child.
        references = new Vector();
        isDataSource = false;
      }

      // Until the first datasource has begun, references is null, so name and reference text is
      // ignored.
      if(references != null)
      {
        if(isReference)
        {
          System.out.println("adding: " + environment + s);
          // Example: environment text java:comp/env/ and reference text jdbc/main add
          // java:comp/env/jdbc/main.
          references.add(environment + s);
          isReference = false;
        }

        if(isName)
        {
          key = s;
          isName = false;
        }
      }
    }

    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException
    {
    }

    public void skippedEntity(String name) throws SAXException
    {
    }
  }
}

/*
 * Collects form fields from a servlet request into a name-to-value map, and for multipart POSTs
 * also writes uploaded files whose names end with an allowed extension into a save directory. The
 * three-argument processForm sends multipart POSTs to processMultipart and everything else to the
 * two-argument processForm, which handles plain POST and GET through process. processMultipart
 * reads the body line by line, takes the first line as the boundary, and for each part header
 * either streams file data to disk or gathers a field value. setCharset and setSavePath affect
 * only processing done after them; results are read afterwards through getFieldValue and the
 * getters.
 */
package edu.ucsd.library.util.http;

import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspWriter;

public class FormProcessor
{
  /**
   * filepath is the name as sent in the part header, filename is it without any directory part,
   * and contentType is the text after ': ' on the line after the header; each holds the value from
   * the most recent file header.
   */
  private String filepath,filename,contentType;
  private String savePath = null;
  /**
   * Null until a form is processed; process and processMultipart each replace it with a new map.
   */
  private HashMap fields;
  /**
   * Accepted upload names are appended on each call; this class never clears the list.
   */
  private LinkedList filenames = new LinkedList();
  private LinkedList extensions;
  /**
   * When null, field text is decoded with the platform default charset.
   */
  private String charset = null;

  public FormProcessor()
  {
  }
    public void setCharset(String charsetName)
    {
        charset = charsetName;
    }

  public String getFilename()
  {
    return filename;
  }
  public LinkedList  getFilenames()
  {
    return filenames;
  }
  public String getFilepath()
  {
    return filepath;
  }
  public String getContentType()
  {
    return contentType;
  }

  public String getFieldValue(String fieldName)
  {
    // Gives null before any processing, for a null name, or for a name the form did not send.
    if (fields == null || fieldName == null)
      return null;
    else
      return (String)(fields.get(fieldName));
  }
    /**
     *
     * @param savePath String
     * @return none
     */
    public void setSavePath(String savePath) {
    this.savePath = savePath;
  }

  private void setFilename(String s)
  {
    if(s == null)
      return;

    int pos = s.indexOf("filename=\"");

    if(pos != -1)
    {
      // Skips the 10 characters of filename=" and drops the last character as the closing quote;
      // e.g. filename="C:\docs\a.txt" gives filepath C:\docs\a.txt and filename a.txt.
      filepath = s.substring(pos + 10, s.length() -1);
      // strip any client-side directory part, whichever separator is used
      pos = Math.max(filepath.lastIndexOf("\\"), filepath.lastIndexOf("/"));
      if(pos != -1)
        filename = filepath.substring(pos + 1);
      else
        filename = filepath;
    }
  }

  private void setContentType(String s)
  {
     if(s == null)
      return;
     // For Content-Type: image/png the text after the first ': ' becomes image/png; a line without
     // ': ' leaves contentType unchanged.
     int pos = s.indexOf(": ");
     if(pos!=-1){
       contentType = s.substring(pos+2,s.length());
     }
  }

  /**
   *
   * @param request HttpServletRequest
   * @return none
   */
    public void processForm(HttpServletRequest request,
                            JspWriter out,
                            LinkedList extensions) throws IOException
    {
      // The && short-circuits, so a GET request never reaches getContentType; the prefix includes
      // the semicolon, so a multipart type without parameters is not sent to processMultipart.
      if ((request.getMethod().compareTo("POST") == 0) &&
          (request.getContentType().startsWith("multipart/form-data;")))
      {
        processMultipart( request , extensions );
      }
      else
      {
        processForm( request , out );
      }
    }

    public void processForm(HttpServletRequest request,
                            JspWriter out) throws IOException
    {
      if (request.getMethod().compareTo("POST") == 0) // get post
      {
        if(request.getContentType().startsWith("multipart/form-data;"))
        { // bad configuration
          out.println("Improperly configured form. Use " +
                      "processForm(HttpServletRequest request, " +
                      "JspWriter out, " +
                      "LinkedList extensions).");
        }
        else
        { // posted forms
           process(request);
        }
      }
      else if (request.getMethod().compareTo("GET") == 0)
      { // getted forms
        process(request);
      }
      else // this is an undefined method
      {
        out.println("invalid request method: " + request.getMethod());
      }
    }

    private void process(HttpServletRequest request)
    {
        fields = new HashMap();
        Enumeration e = request.getParameterNames();
        while(e.hasMoreElements())
        {
          String name = (String) e.nextElement();
          String[] values = request.getParameterValues(name);
          // Only the first value of a repeated parameter is kept.
          fields.put(name, values[0]);
        }
    }

  /**
   * When true, processMultipart copies the whole body to standard error and returns without
   * parsing.
   */
  boolean debug = false;
    private void processMultipart(HttpServletRequest request,
                                  LinkedList extensions) throws IOException
    {

    ServletInputStream in = request.getInputStream();

    // 1st get the boundary string
    int linelength = 256;
    // readLine fills at most 256 bytes per call, so a longer line arrives in pieces that the loops
    // below read as separate lines.
    byte[] line = new byte[linelength];

    if (debug)
    {
      System.err.println("****");

      BufferedWriter errWriter = new BufferedWriter(
        new OutputStreamWriter(System.err, "ISO8859_1"));
      int length;
      while ((length = in.readLine(line, 0, linelength)) != -1)
      {
        errWriter.write(new String(line, 0, length, charset));
      }
      errWriter.close();

      System.err.print("****");
      return;
    }

    int i = in.readLine(line, 0, linelength);

    // The first line is the boundary plus CRLF; fewer than 3 bytes, or -1 at end of stream, leaves
    // nothing to parse and fields as before.
    if(i < 3)
      return;

    // Drops the CRLF; e.g. a 40-byte first line gives a 38-character boundary.
    int boundaryLength = i - 2;
    String boundary = new String(line, 0, boundaryLength);


    fields = new HashMap();

    // get next line and process
    for(;i!=-1;i = in.readLine(line, 0, linelength))
    {
      String newLine = new String(line, 0, i);
     // if line is a form-data header
     if(newLine.startsWith("Content-Disposition: form-data; name=\""))
     {
       // A header containing filename= marks a file part; any other form-data header is read as a
       // plain field.
       if(newLine.indexOf("filename=\"") != -1)
       {
         // already have header line for file and the filename
         setFilename(new String(line, 0, i - 2));
         if ((filename==null) || (filename==""))
         { // no file was specified
           continue;
         }
           // does extension match our list?
           Iterator extItr = extensions.iterator();
           // The first matching suffix wins; a rejected file is neither saved nor listed, and the
           // main loop passes over its content lines because they don't start with the header
           // prefix.
           boolean validFileExt = false;
           while ( extItr.hasNext() )
           {
	     if ( filename.endsWith((String)extItr.next()) )
	     {
	       validFileExt = true;
	       break;
             }
           }
           if (!validFileExt)
           {
	     continue;
           }
          validFileExt = false;
          filenames.add(filename);

          i = in.readLine(line, 0, linelength);
          // The line after a file header is taken as its Content-Type; i - 2 drops the CRLF.
          setContentType(new String(line, 0, i - 2));

         // get the rest of the mime header
         i = in.readLine(line, 0, linelength);


         // now at beginning of file data.
         FileOutputStream fos = new FileOutputStream(new File(
             (savePath==null ? "" : savePath)
             ,filename));
         // The finally below closes this writer and the FileOutputStream under it even if reading
         // fails.
         BufferedWriter bw = new BufferedWriter(
             new OutputStreamWriter(fos, "ISO8859_1"));
         try
         {
         // Data is written one line behind the read, so when the boundary appears the pending line
         // is known to be the last and can lose the CRLF that belongs to the delimiter.
         i = in.readLine(line, 0, linelength);

         // file data is read as ISO8859_1, one char per byte, so the writer saves the same bytes
         newLine = new String(line, 0, i, "ISO8859_1");

         // copy file data until the next boundary
         while(i!=-1 && !newLine.startsWith(boundary))
         {
           i = in.readLine(line, 0, linelength);
           // One case of a 1-byte piece is a lone \n after a full 256-byte read ending in \r;
           // appending it keeps the CRLF on the pending line so the strip below removes both
           // characters.
           if(i==1)
           {
             newLine += new String(line, 0, i, "ISO8859_1");
             i = in.readLine(line, 0, linelength);
           }
           if(i==-1)
             throw new EOFException("multipart body ends before its closing boundary");
            // A boundary line is the boundary plus CRLF (length + 2) or, for the closing one, plus
            // -- and CRLF (length + 4).
            if ((i==(boundaryLength + 2)||i==(boundaryLength + 4)) &&
                new String(line, 0, i).startsWith(boundary))      // reached end. Strip extra \n
            {
              bw.write(newLine.substring(0,newLine.length()-2));
            }
            else
            {
              bw.write(newLine);
            }
           // Once newLine holds the boundary the while ends, and the outer for reads the next
           // part's header.
           newLine = new String(line, 0, i, "ISO8859_1");
         }
         }
         finally
         {
           bw.close();
         }
       }
       else // regular post field
       {
         int pos = newLine.indexOf("name=\"");
         // For Content-Disposition: form-data; name="title" plus CRLF, skipping name=" and
         // dropping the last 3 characters (quote, CR, LF) leaves title.
         String fieldName = newLine.substring(pos + 6, newLine.length() - 3);
         i = in.readLine(line, 0, linelength);
         // The first read takes the blank line after the header; the second takes the first value
         // line.
         i = in.readLine(line, 0, linelength);


         if(charset != null)
         {
             newLine = new String(line, 0, i, charset);
         }
         else
         {
             newLine = new String(line, 0, i);
         }
         // Uses the same one-line-behind scheme as the file loop, so the CRLF before the boundary
         // is left out of the value.
         StringBuffer fieldValue = new StringBuffer(linelength)
                                ;
         // collect the field value until the next boundary
         while(i!=-1 && !newLine.startsWith(boundary))
         {
           i = in.readLine(line, 0, linelength);
           if(i==-1)
             throw new EOFException("multipart body ends before its closing boundary");
            if ((i==(boundaryLength + 2)||i==(boundaryLength + 4)) &&
                new String(line, 0, i).startsWith(boundary))      // reached end. Strip extra \n
            {
              fieldValue.append(newLine.substring(0,newLine.length()-2));
            }
            else
            {
              fieldValue.append(newLine);
            }
           if(charset != null)
           {
               newLine = new String(line, 0, i, charset);
           }
           else
           {
               newLine = new String(line, 0, i);
           }
         }
         // A repeated field name keeps only the last part's value.
         fields.put(fieldName, fieldValue.toString());
       }
     }
    }
  }
}

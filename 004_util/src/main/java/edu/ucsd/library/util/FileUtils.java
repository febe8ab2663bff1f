package edu.ucsd.library.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
* This class serves as a collection of utility functions relevant to file
* manipulation tasks.  It's a vault for common methods.
*/
public class FileUtils
{

//  ----------  Public Methods  ----------------------------------------

    /**
    * @param text		The String to append
    * @param filename	The absolute filename of the file to append to
    */
    public static void appendToFile(String text, String filename)
    throws IOException
    {
        // Append mode creates the file if it is missing, even when text is null. The platform
        // default charset is used.
        FileOutputStream stream = new FileOutputStream(filename, true);
        OutputStreamWriter writer = new OutputStreamWriter(stream);
        if (text != null) writer.write(text);
        writer.close();
        stream.close();
    }


    /**
    * @param text		The String to prepend
    * @param filename	The absolute filename of the file to prepend to
    */
    public static void prependToFile(String text, String filename)
    throws IOException
    {
        if (text == null) return;
        // The file must already exist, because reading a missing file throws
        // FileNotFoundException. The whole file is held in memory and then rewritten with the text
        // in front.
        String s = fileToString(filename);
        if (s == null) stringToFile(text, filename);
        stringToFile(text+s, filename);
    }


    /**
    * Read File Contents into a String
    * @param f	The file to be read
    */
    public static String fileToString(File f)
    throws IOException
    {
        return fileToStringBuffer(f).toString();
    }

    
    /**
     * Read File Contents into a StringBuffer
     * @param f	The file to be read
     */
     public static StringBuffer fileToStringBuffer(File f)
     throws IOException
     {
         // Decodes with the platform default charset, one character at a time.
         BufferedReader breader = new BufferedReader( new FileReader(f) );
         StringBuffer buf = new StringBuffer();
         while (breader.ready()) buf.append((char)breader.read());
         breader.close();
         return buf;
     }

    /**
    * Read File Contents into a String
    * @param filename	The absolute filename of the file to be read
    */
    public static String fileToString(String filename)
    throws IOException
    {
        File f = new File(filename);
        return fileToString(f);
    }


    /**
    * Writes contents of a String into a file.
    * @param text	The text to write to the file.
    * @param filename	The absolute filename of the file to be written.
    */
    public static void stringToFile(String text, String filename)
    throws IOException
    {
        // Creates or truncates the file and writes it in the platform default charset.
        BufferedWriter bwriter = new BufferedWriter( new OutputStreamWriter(new FileOutputStream(filename)) );
        bwriter.write(text);
        bwriter.flush();
        bwriter.close();
    }
    
    /**
    * Writes contents of a String into a file.
    * @param text	The text to write to the file.
    * @param filename	The absolute filename of the file to be written.
    * @param enc	The character encoding to use.
    */
    public static void stringToFile(String text, String filename, String enc)
    throws IOException
    {
        // The file is already created or truncated by the time an unknown enc throws
        // UnsupportedEncodingException.
        BufferedWriter bwriter = new BufferedWriter( new OutputStreamWriter(new FileOutputStream(filename), enc) );
        bwriter.write(text);
        bwriter.flush();
        bwriter.close();
    }


    /**
    * Writes contents of a String into a file.
    * @param text	The text to write to the file.
    * @param f	The File of the file to be written.
    */
    public static void stringToFile(String text, File f)
    throws IOException
    {
        BufferedWriter bwriter = new BufferedWriter( new OutputStreamWriter(new FileOutputStream(f)) );
        bwriter.write(text);
        bwriter.flush();
        bwriter.close();
    }
    
    /**
    * Writes contents of a String into a file.
    * @param text	The text to write to the file.
    * @param f	The File of the file to be written.
    * @param enc	The character encoding to use.
    */
    public static void stringToFile(String text, File f, String enc)
    throws IOException
    {
        BufferedWriter bwriter = new BufferedWriter( new OutputStreamWriter(new FileOutputStream(f), enc) );
        bwriter.write(text);
        bwriter.flush();
        bwriter.close();
    }


    /**
    * Copy contents of one file into another.
    * @param sourcename	The name of the file to be copied.
    * @param targetname	The name of the file to receive the copy.
    */
    public static boolean copyFile(String sourcename, String targetname)
    throws IOException
    {
        // Copies decoded characters rather than bytes, re-encoding them with the platform default
        // charset. It returns true whenever it completes; failures surface as IOException.
        BufferedReader breader = new BufferedReader( new FileReader(sourcename) );
        BufferedWriter bwriter = null;
        try {
            bwriter = new BufferedWriter( new OutputStreamWriter(new FileOutputStream(targetname)) );

            while (breader.ready()) bwriter.write( breader.read() );
        } finally {
            breader.close();
            if (bwriter != null) bwriter.close();
        }

        return true;
    }

    /**
    * Copy the contents of one InputStream into an OutputStream.
    * <i>(As written, it does not appear to be as efficient as it could be.)</i>
    * @param source     the InputStream to be copied
    * @param dest       the OutputStream to receive the copy
    */
    public static void copy(InputStream source, OutputStream dest)
    throws IOException {
	    try {
            // Copies in 1024-byte chunks until read returns -1. Both streams are closed on return
            // or on an exception, so callers cannot use them afterwards. A failure to close dest
            // after the copy, such as a flush that fails, reaches the caller.
            byte[] buffer = new byte [1024];
            int bytes_read;

            for(;;) {
                bytes_read = source.read(buffer);
                if(bytes_read == -1) break;
                dest.write(buffer, 0, bytes_read);
            }
            dest.close();
	    } finally {
            // Always close the streams, even if exceptions were thrown
            if(source != null) try { source.close(); } catch(IOException e) { ; }
            if(dest != null) try { dest.close(); } catch(IOException e) { ; }
	    }
    }
    
    /**
     * Falls back to the root for an absolute path with no parent, or to the working directory for
     * a bare name, so copy always has a directory to check.
     */
    private static File parent(File f) 
    { 
      String dirname = f.getParent(); 
      if(dirname == null) { 
    	  if(f.isAbsolute()) 
    		  return new File(File.separator); 
    	  else return new File(System.getProperty("user.dir"));
      } 
      return new File(dirname); 
      
    } 
    /**
     * Copy one one file to another
     * <i>(As written, it does not appear to be as efficient as it could be.)</i>
     * @param source_name     the path of file to be copied
     * @param dest_name       the path of the file to receive the copy
     */     
    public static void copy(String source_name, String dest_name)
    throws IOException {
        File source_file = new File(source_name);
        File destination_file = new File(dest_name);
        FileInputStream source = null;
        FileOutputStream destination = null;

        try {
            // All checks run before any stream is opened, so a failed check leaves the destination
            // untouched.
            if(!source_file.exists() || !source_file.isFile())
                throw new IOException("FileCopy: " + "no such source file: "
                    + source_name);
            if(!source_file.canRead())
                throw new IOException("FileCopy: " + "source file is "
                    + "unreadable: " + source_name);

            if(destination_file.exists()) {
                if(destination_file.isFile()) {
                    if(!destination_file.canWrite())
                        throw new IOException("FileCopy: " +
                            "destination file is unwriteable: " + dest_name);
                } else {
                    throw new IOException("FileCopy: " +
                        "destination is not a file: " + dest_name);
                }
            } else {
                File parentdir = parent(destination_file);
                if(!parentdir.exists())
                    throw new IOException("FileCopy: " +
                        "destination directory doesn't exist: " + dest_name);
                if(!parentdir.canWrite())
                    throw new IOException("FileCopy: " +
                        "destination directory is unwriteable: " + dest_name);
            }

            source = new FileInputStream(source_file);
            // An existing destination file is overwritten.
            destination = new FileOutputStream(destination_file);
            // This call closes both streams itself. The closes in finally matter when opening the
            // destination fails after the source is open, and closing a file stream twice is
            // harmless.
            copy(source, destination);
        } finally {
            // Always close the streams, even if exceptions were thrown
            if(source != null)
                try {
                    source.close();
                } catch(IOException e) {
                    ;
                }
            if(destination != null)
                try {
                    destination.close();
                } catch(IOException e) {
                    ;
                }
        }
    }
    
    
    /**
    * Recursively delete files in a folder.
    * @param	dir	the File of the directory to delete
    * @return   boolean	  true if the file was successfully deleted
    */
    public static boolean deleteDir(File dir)
    {
        // Children are deleted depth first, before the directory itself. Deletion stops at the
        // first failure and leaves the rest in place. A missing path returns false.
        if (dir.isDirectory())
        {
            String[] children = dir.list();
            for (int i=0; i<children.length; i++)
            {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success)
                {
                   return false;
                }
            }
        }
        return dir.delete();
    }
    
    /**
    * Recursively delete files in a folder.
    * @param	dir	the name of the directory to delete the files from
    * @return   boolean	  true if successful; false if not
    */
    public static boolean deleteDir(String dir)
    {
        File f = new File(dir);
        return deleteDir(f);
    }


    /**
    * Utility for unzipping on the fly.
    * @param textFilename	The name of the file you want to read.
    * @param zipFilename	The name of the zip file containing the text file.
    */
    public static String readZippedFile(String textFilename, String zipFilename)
    throws IOException
    {
        // textFilename must be the entry's full path inside the archive. The text is decoded with
        // the platform default charset.
        ZipFile zipFile = new ZipFile(zipFilename);
        try {
            ZipEntry zipEntry = zipFile.getEntry(textFilename);
            if (zipEntry == null) throw new IOException("no entry " + textFilename + " in " + zipFilename);
            InputStream iStream = zipFile.getInputStream(zipEntry);
            BufferedReader breader = new BufferedReader( new InputStreamReader(iStream) );
            StringBuffer buf = new StringBuffer();
            while (breader.ready()) buf.append( (char) breader.read() );
            breader.close();
            return buf.toString();
        } finally {
            zipFile.close();
        }
    }

    /**
    * Load a properties file.
    * @param propsFile	The name of the properties file
    */
    public static Properties loadProperties(String propsFile)
    throws IOException
    {
        FileInputStream instream = null;
        Properties props = new Properties();
        instream = new FileInputStream(propsFile);
        try {
            props.load(instream);
        } finally {
            instream.close();
        }
        return props;
    }

    /**
    * Load a properties file by way of ClassLoader.getSystemResourceAsStream()
    * @param propsFile  The name of the properties file
    */
    public static Properties loadSystemProperties(String propsFile)
    throws IOException
    {
        Properties props = new Properties();
        // getSystemResourceAsStream returns null for a resource that is not on the system class
        // path, and load(null) then throws NullPointerException.
        InputStream instream = ClassLoader.getSystemResourceAsStream(propsFile);
        try {
            props.load( instream );
        } finally {
            if (instream != null) instream.close();
        }
        return props;
    }



    public static void saveProperties(Properties myProp, String propsFile, String comment)
    throws IOException
    {
        FileOutputStream fos = null;
        fos = new FileOutputStream(propsFile);
        try {
            myProp.store(fos,comment);
        } finally {
            if (fos != null)fos.close();
        }
    }



    /**
    * This method will create all of the directories for the path that is
    * described by <code>folder</code> that do not already exist.
    * @param folder	The File object of the folder that you wish to confirm/create.
    */
    public static void ensureFolderExists(File folder)
    {
        // Ancestors are created first, from the top down. A null folder does nothing. mkdir
        // results are not checked here, whereas confirmDir throws when creation fails.
        if (folder != null && !folder.exists())
        {
            ensureFolderExists(folder.getParentFile());
            folder.mkdir();
        }
    }


    public static Vector readFileToVector(String filename)
    throws IOException
    {
        return readFileToVector(new File(filename));
    }


    public static Vector readFileToVector(File f)
    throws IOException
    {
        // One element per line with line terminators removed. An empty file gives an empty Vector.
        Vector vec = new Vector();

        BufferedReader breader = new BufferedReader( new FileReader(f) );
        String line = null;

        while ( (line = breader.readLine()) != null ) vec.add(line);
        breader.close();

        return vec;
    }


   /**
   * Confirm that a directory is present, and create it if necessary.
   * @param dirname  The path of the directory to create
   * @return  the absolute path of the directory
   */
   public static String confirmDir(String dirname) 
   throws IOException
   {
       File dir = new File(dirname);
       dir = confirmDir(dir);
       return dir.getAbsolutePath();
   }
   
   
   /**
   * Confirm that a directory is present, and create it if necessary.
   * @param dir  The directory to create
   * @return  the directory
   */
   public static File confirmDir(File dir) 
   throws IOException
   {
       // A plain file with this name makes mkdirs fail, so that case throws as well.
       if (dir.exists()&&dir.isDirectory()) return dir;
       else if (dir.mkdirs()) return dir;
       else
       {
           IOException ex = new IOException("Directory "+dir.getAbsolutePath()+" doesn't exist and can't be created.");
    	   ex.fillInStackTrace();
    	   throw ex;
       }
   }


    public static boolean exists(String filename)
    {
        File f = new File(filename);
        return f.exists();

    }

   /**
   * List the subdirectories of a folder whose names are in a list of collection names.
   * @param dir  The folder to list
   * @param collectionList  The collection names
   * @return  the matching subdirectories, as File objects
   */
   public static ArrayList getCollectionDirListing(File dir, ArrayList collectionList)
   {
       ArrayList dirList = new ArrayList();
       File[] files = dir.listFiles();
       if (files == null) return dirList;
       for (int i = 0; i < files.length; i++)
       {
           if (files[i].isDirectory() && collectionList.contains(files[i].getName()))
               dirList.add(files[i]);
       }
       return dirList;
   }



}

/*
 * Accepts file names ending with the given suffix, compared case-sensitively and as given, so a
 * suffix of xml also matches fooxml.
 */
package edu.ucsd.library.util.filter;

import java.io.File;
import java.io.FilenameFilter;

public class FileExtensionFilter implements FilenameFilter
{
  String myExtension;

  public FileExtensionFilter(String extension)
  {
    myExtension = extension;
  }

    /**
     *
     * @param dir File
     * @param name String
     * @return boolean
     */
    public boolean accept(File dir, String name) {
        return name.endsWith(myExtension);
  }
}

/*
 * Stand-in for the SRB client (Jargon) and the SRB server: an SRB path is kept as a file under
 * the local folder named by the system property srb.root (default "srb" in the working
 * directory), and the metadata of a file in <file>.meta (a properties file) beside it.
 */
package edu.sdsc.grid.io;

import edu.sdsc.grid.io.srb.SRBFile;
import edu.sdsc.grid.io.srb.SRBFileOutputStream;

import java.io.IOException;

/** Makes the stream that fits a file's file system; only SRB files are used here. */
public class FileFactory
{
    public static GeneralFileOutputStream newFileOutputStream(SRBFile file) throws IOException
    {
        return new SRBFileOutputStream(file);
    }
}

/*
 * Stand-in for the SRB client (Jargon) and the SRB server: an SRB path is kept as a file under
 * the local folder named by the system property srb.root (default "srb" in the working
 * directory), and the metadata of a file in <file>.meta (a properties file) beside it.
 */
package edu.sdsc.grid.io.srb;

import edu.sdsc.grid.io.GeneralFileOutputStream;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Writes an SRB file from its start, replacing what it held. */
public class SRBFileOutputStream extends GeneralFileOutputStream
{
    private OutputStream out;

    public SRBFileOutputStream(SRBFile file) throws IOException
    {
        if (!file.getFileSystem().isOpen())
            throw new SRBException("SRB connection closed");
        File local = file.getLocalFile();
        File dir = local.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new SRBException("Cannot create SRB collection " + file.getAbsolutePath());
        out = new BufferedOutputStream(new FileOutputStream(local), SRBFileSystem.getWriteBufferSize());
    }

    public void write(int b) throws IOException
    {
        out.write(b);
    }

    public void write(byte[] b, int off, int len) throws IOException
    {
        out.write(b, off, len);
    }

    public void flush() throws IOException
    {
        out.flush();
    }

    public void close() throws IOException
    {
        out.close();
    }
}

/*
 * Stand-in for the SRB client (Jargon) and the SRB server: an SRB path is kept as a file under
 * the local folder named by the system property srb.root (default "srb" in the working
 * directory), and the metadata of a file in <file>.meta (a properties file) beside it.
 */
package edu.sdsc.grid.io.srb;

import java.io.File;
import java.io.IOException;

/** A connection to the SRB server: here, the local folder that holds every SRB path. */
public class SRBFileSystem
{
    public static final String ROOT_PROPERTY = "srb.root";

    private static int writeBufferSize = 65536;

    private SRBAccount account;
    private File root;
    private boolean open;

    public SRBFileSystem(SRBAccount account) throws IOException
    {
        this.account = account;
        root = new File(System.getProperty(ROOT_PROPERTY, "srb"));
        if (!root.isDirectory() && !root.mkdirs())
            throw new SRBException("Cannot connect to SRB at " + account.getHost() + ": no folder " + root.getAbsolutePath());
        open = true;
    }

    public String getHost()
    {
        return account.getHost();
    }

    public String getUserName()
    {
        return account.getUserName();
    }

    public void close() throws IOException
    {
        open = false;
    }

    /** Buffer size of every SRB output stream opened after this call. */
    public static void setWriteBufferSize(int size)
    {
        writeBufferSize = size;
    }

    static int getWriteBufferSize()
    {
        return writeBufferSize;
    }

    boolean isOpen()
    {
        return open;
    }

    String getHomeDirectory()
    {
        return account.getHomeDirectory();
    }

    /** The local file that holds the given absolute SRB path. */
    File getLocalFile(String path)
    {
        return new File(root, path.substring(1));
    }
}

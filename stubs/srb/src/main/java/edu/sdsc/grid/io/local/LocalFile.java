/*
 * Stand-in for the SRB client (Jargon) and the SRB server: an SRB path is kept as a file under
 * the local folder named by the system property srb.root (default "srb" in the working
 * directory), and the metadata of a file in <file>.meta (a properties file) beside it.
 */
package edu.sdsc.grid.io.local;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** A file on this machine. */
public class LocalFile
{
    private String path;

    public LocalFile(String path)
    {
        this.path = path;
    }

    /**
     * The checksum of the file's bytes (MD5, in hex), the same text the SRB server gives for a
     * copy with equal bytes.
     */
    public String checksum() throws IOException
    {
        MessageDigest md;
        try
        {
            md = MessageDigest.getInstance("MD5");
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IOException(e.getMessage());
        }
        InputStream in = new FileInputStream(path);
        try
        {
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1)
                md.update(buf, 0, len);
        }
        finally
        {
            in.close();
        }
        StringBuffer hex = new StringBuffer();
        byte[] digest = md.digest();
        for (int i = 0; i < digest.length; i++)
            hex.append(Integer.toHexString((digest[i] & 0xff) | 0x100).substring(1));
        return hex.toString();
    }
}

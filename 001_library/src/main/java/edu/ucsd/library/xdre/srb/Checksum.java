package edu.ucsd.library.xdre.srb;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.CRC32;

/**
 * Checksums of a stream, computed while it is copied.
 */
public class Checksum
{
    /**
     * Reads the stream to its end, writing every byte to out when out is not null, and returns
     * its checksum. The algorithm "crc32" gives the CRC32 as eight lower-case hex digits,
     * zero-padded, the form JHOVE reports. Neither stream is closed.
     */
    public static String checksums(InputStream in, OutputStream out, String algorithm) throws IOException
    {
        if (!"crc32".equalsIgnoreCase(algorithm))
        {
            throw new IllegalArgumentException("Unsupported checksum: " + algorithm);
        }
        CRC32 crc = new CRC32();
        byte[] buf = new byte[8192];
        int len;
        while ((len = in.read(buf)) != -1)
        {
            crc.update(buf, 0, len);
            if (out != null)
            {
                out.write(buf, 0, len);
            }
        }
        return String.format("%08x", crc.getValue());
    }
}

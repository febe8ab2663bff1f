package edu.ucsd.library.xdre.srb;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;

/**
 * File store calls by ARK file name, e.g. "20775-bb12345678-1-1.tif": the name is split in three
 * at the first two dashes, giving the object "bb12345678" and the file "1-1.tif".
 */
public class FileStoreUtil
{
    public static boolean exists(FileStore fs, String arkFileName) throws FileStoreException
    {
        String[] parts = split(arkFileName);
        return fs.exists(parts[1], parts[2]);
    }

    public static long length(FileStore fs, String arkFileName) throws FileStoreException
    {
        String[] parts = split(arkFileName);
        return fs.length(parts[1], parts[2]);
    }

    public static void trash(FileStore fs, String arkFileName) throws FileStoreException
    {
        String[] parts = split(arkFileName);
        fs.trash(parts[1], parts[2]);
    }

    /**
     * The file of a LocalStore; any other store throws ClassCastException.
     */
    public static File getFile(FileStore fs, String arkFileName) throws FileStoreException
    {
        String[] parts = split(arkFileName);
        return ((LocalStore) fs).getFile(parts[1], parts[2]);
    }

    public static InputStream getInputStream(FileStore fs, String arkFileName) throws FileStoreException
    {
        String[] parts = split(arkFileName);
        return fs.getInputStream(parts[1], parts[2]);
    }

    public static void write(FileStore fs, String arkFileName, byte[] bytes) throws FileStoreException
    {
        String[] parts = split(arkFileName);
        fs.write(parts[1], parts[2], new ByteArrayInputStream(bytes));
    }

    private static String[] split(String arkFileName) throws FileStoreException
    {
        String[] parts = arkFileName.split("-", 3);
        if (parts.length < 3)
        {
            throw new FileStoreException("Not an ARK file name: " + arkFileName);
        }
        return parts;
    }
}

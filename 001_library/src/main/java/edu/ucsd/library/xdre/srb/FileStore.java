package edu.ucsd.library.xdre.srb;

import java.io.InputStream;

/**
 * A store of object files. A file is named by its object (the ARK base id, e.g. "bb12345678")
 * and its file name within the object (e.g. "1-1.tif").
 */
public interface FileStore
{
    /** Stores the stream's bytes as the file, replacing any earlier content. */
    public void write(String object, String file, InputStream in) throws FileStoreException;

    /** Where the store keeps the file. */
    public String getPath(String object, String file) throws FileStoreException;

    public boolean exists(String object, String file) throws FileStoreException;

    public long length(String object, String file) throws FileStoreException;

    /** Takes the file out of the store, keeping it aside rather than deleting it. */
    public void trash(String object, String file) throws FileStoreException;

    public InputStream getInputStream(String object, String file) throws FileStoreException;
}

package edu.ucsd.library.xdre.srb;

/**
 * Thrown when a file store cannot find, read or write a file.
 */
public class FileStoreException extends Exception
{
    private static final long serialVersionUID = 1L;

    public FileStoreException(String message)
    {
        super(message);
    }

    public FileStoreException(String message, Throwable cause)
    {
        super(message, cause);
    }
}

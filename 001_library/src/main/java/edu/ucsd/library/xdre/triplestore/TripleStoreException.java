package edu.ucsd.library.xdre.triplestore;

/**
 * Thrown when the triple store cannot be reached, read or changed.
 */
public class TripleStoreException extends Exception {
    public TripleStoreException(String message) {
        super(message);
    }

    public TripleStoreException(String message, Throwable cause) {
        super(message, cause);
    }
}

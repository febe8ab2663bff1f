package edu.ucsd.library.xdre.triplestore;

import java.util.Properties;

/**
 * A connection to one triple store. Implementations are built by TripleStoreUtil from the
 * properties they are given, and keep them so that the same store can be opened again.
 */
public interface TripleStore {
    /** Runs a SPARQL SELECT query. */
    public BindingIterator sparqlSelect(String query) throws TripleStoreException;

    /** Adds the statement; its object is its literal or, when that is null, its Identifier. */
    public void addStatement(Statement statement) throws TripleStoreException;

    /** Removes the statements matching the pattern; null parts match anything. */
    public void removeStatements(Statement pattern) throws TripleStoreException;

    /** Lists the statements matching the pattern; null parts match anything. */
    public StatementIterator listStatements(Statement pattern) throws TripleStoreException;

    public boolean isConnected();

    public void close() throws TripleStoreException;

    /** The properties the store was built from. */
    public Properties getProperties();
}

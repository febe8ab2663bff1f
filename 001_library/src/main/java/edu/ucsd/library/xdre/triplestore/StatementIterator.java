/*
 * Walks the statements a pattern matched, in the order of the list it was built with; close()
 * drops the iterator, so hasNext() then reports false.
 */
package edu.ucsd.library.xdre.triplestore;

import java.util.Iterator;
import java.util.List;

/**
 * The statements that matched a pattern.
 */
public class StatementIterator {
    private Iterator<Statement> statements;

    public StatementIterator(List<Statement> statements) {
        this.statements = statements.iterator();
    }

    public boolean hasNext() {
        return statements != null && statements.hasNext();
    }

    public Statement next() {
        return statements.next();
    }

    public void close() {
        statements = null;
    }
}

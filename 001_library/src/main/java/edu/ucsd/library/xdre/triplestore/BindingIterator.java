package edu.ucsd.library.xdre.triplestore;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The rows of a SELECT query. Each binding maps a variable name (without '?') to its value:
 * a URI bare, a literal as its text. Unbound variables are absent.
 */
public class BindingIterator {
    private Iterator<Map<String, String>> rows;

    public BindingIterator(List<Map<String, String>> bindings) {
        this.rows = bindings.iterator();
    }

    public boolean hasNext() {
        return rows != null && rows.hasNext();
    }

    public Map<String, String> nextBinding() {
        return rows.next();
    }

    public void close() {
        rows = null;
    }
}

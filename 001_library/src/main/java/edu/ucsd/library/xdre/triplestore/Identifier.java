package edu.ucsd.library.xdre.triplestore;

/**
 * A URI node of the triple store. toString() gives the bare URI, without angle brackets.
 */
public class Identifier {
    private String uri;

    public Identifier(String uri) {
        this.uri = uri;
    }

    public String toString() {
        return uri;
    }
}

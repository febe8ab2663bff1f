/*
 * Stand-in for the AllegroGraph 3 client and its server: each triple store is kept as an
 * N-Triples file <dir>/<name>.nt (under the folder named by the system property
 * allegrograph.root, when set) and queried through Apache Jena.
 */
package com.franz.ag;

/** A named node; toString() gives its bare URI. */
public class Node extends ValueObject
{
    private final String uri;

    public Node(String uri)
    {
        this.uri = uri;
    }

    public String toString()
    {
        return uri;
    }
}

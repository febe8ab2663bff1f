/*
 * Stand-in for the AllegroGraph 3 client and its server: each triple store is kept as an
 * N-Triples file <dir>/<name>.nt (under the folder named by the system property
 * allegrograph.root, when set) and queried through Apache Jena.
 */
package com.franz.ag;

/** A blank node. */
public class BlankNode extends ValueObject
{
    private final String id;

    public BlankNode(String id)
    {
        this.id = id;
    }

    public String getID()
    {
        return id;
    }

    public String toString()
    {
        return "_:" + id;
    }
}

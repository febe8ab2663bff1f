/*
 * Stand-in for the AllegroGraph 3 client and its server: each triple store is kept as an
 * N-Triples file <dir>/<name>.nt (under the folder named by the system property
 * allegrograph.root, when set) and queried through Apache Jena.
 */
package com.franz.ag;

/** A text literal. */
public class Literal extends ValueObject
{
    private final String label;

    public Literal(String label)
    {
        this.label = label;
    }

    public String getLabel()
    {
        return label;
    }

    public String toString()
    {
        return label;
    }
}

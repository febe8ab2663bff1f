/*
 * Stand-in for the AllegroGraph 3 client and its server: each triple store is kept as an
 * N-Triples file <dir>/<name>.nt (under the folder named by the system property
 * allegrograph.root, when set) and queried through Apache Jena.
 */
package com.franz.ag;

import java.io.File;

/** A connection to the triple-store server, which opens stores by name and folder. */
public class AllegroGraphConnection
{
    public static final String ROOT_PROPERTY = "allegrograph.root";

    private String host = "localhost";
    private boolean enabled = false;

    public void setHost(String host)
    {
        this.host = host;
    }

    public void enable() throws AllegroGraphException
    {
        enabled = true;
    }

    public void disable()
    {
        enabled = false;
    }

    /** Open an existing store: the file <dir>/<name>.nt. */
    public AllegroGraph open(String name, String dir) throws AllegroGraphException
    {
        if (!enabled)
            throw new AllegroGraphException("Connection to " + host + " is not enabled");
        String root = System.getProperty(ROOT_PROPERTY);
        File folder = (root == null || root.length() == 0) ? new File(dir) : new File(root, dir);
        File file = new File(folder, name + ".nt");
        if (!file.isFile())
            throw new AllegroGraphException("No triple store " + name + " in " + dir);
        return new AllegroGraph(file);
    }
}

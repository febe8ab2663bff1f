/*
 * Stand-in for the SRB client (Jargon) and the SRB server: an SRB path is kept as a file under
 * the local folder named by the system property srb.root (default "srb" in the working
 * directory), and the metadata of a file in <file>.meta (a properties file) beside it.
 */
package edu.sdsc.grid.io;

/**
 * Rows of (name, value) pairs, each with a comparison operator (0 is "equal"); the operators
 * count in queries only, so the stand-in keeps the values alone.
 */
public class MetaDataTable
{
    private String[][] values;

    public MetaDataTable(int[] operators, String[][] values)
    {
        this.values = values;
    }

    /** The rows as given: values[i][0] is a name, values[i][1] its value. */
    public String[][] getValues()
    {
        return values;
    }
}

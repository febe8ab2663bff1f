/*
 * Stand-in for the SRB client (Jargon) and the SRB server: an SRB path is kept as a file under
 * the local folder named by the system property srb.root (default "srb" in the working
 * directory), and the metadata of a file in <file>.meta (a properties file) beside it.
 */
package edu.sdsc.grid.io.srb;

/** The metadata fields the SRB server knows, by name. */
public class SRBMetaDataSet
{
    static final String DEFINABLE_METADATA_FOR_FILES = "definable metadata for files";
    static final String RESOURCE_ADDRESS_NETPREFIX = "resource address netprefix";

    /** The field of that name, or null when the server has no such field. */
    public static String getField(String name)
    {
        if (DEFINABLE_METADATA_FOR_FILES.equals(name) || RESOURCE_ADDRESS_NETPREFIX.equals(name))
            return name;
        return null;
    }
}

/*
 * Stand-in for the SRB client (Jargon) and the SRB server: an SRB path is kept as a file under
 * the local folder named by the system property srb.root (default "srb" in the working
 * directory), and the metadata of a file in <file>.meta (a properties file) beside it.
 */
package edu.sdsc.grid.io.srb;

import java.io.IOException;

/** An error reported by the SRB server or the connection to it. */
public class SRBException extends IOException
{
    public SRBException(String message)
    {
        super(message);
    }
}

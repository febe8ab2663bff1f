/*
 * Stand-in for the SRB client (Jargon) and the SRB server: an SRB path is kept as a file under
 * the local folder named by the system property srb.root (default "srb" in the working
 * directory), and the metadata of a file in <file>.meta (a properties file) beside it.
 */
package edu.sdsc.grid.io;

/** Metadata of one file: the values of one metadata field. */
public abstract class MetaDataRecordList
{
}

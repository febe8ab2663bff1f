/*
 * Stand-in for the SRB client (Jargon) and the SRB server: an SRB path is kept as a file under
 * the local folder named by the system property srb.root (default "srb" in the working
 * directory), and the metadata of a file in <file>.meta (a properties file) beside it.
 */
package edu.sdsc.grid.io.srb;

import edu.sdsc.grid.io.MetaDataRecordList;
import edu.sdsc.grid.io.MetaDataTable;

/** The values of one SRB metadata field, as a table of (name, value) rows. */
public class SRBMetaDataRecordList extends MetaDataRecordList
{
    String field;
    MetaDataTable table;

    public SRBMetaDataRecordList(String field, MetaDataTable table)
    {
        this.field = field;
        this.table = table;
    }
}

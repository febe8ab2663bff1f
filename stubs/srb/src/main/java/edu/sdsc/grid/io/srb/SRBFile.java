/*
 * Stand-in for the SRB client (Jargon) and the SRB server: an SRB path is kept as a file under
 * the local folder named by the system property srb.root (default "srb" in the working
 * directory), and the metadata of a file in <file>.meta (a properties file) beside it.
 */
package edu.sdsc.grid.io.srb;

import edu.sdsc.grid.io.MetaDataRecordList;
import edu.sdsc.grid.io.MetaDataTable;
import edu.sdsc.grid.io.local.LocalFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Properties;

/**
 * A file in SRB, named by its collection and name. A collection that does not start with "/" is
 * taken from the account's home directory.
 */
public class SRBFile
{
    private SRBFileSystem fileSystem;
    private String path;
    private String name;
    private File local;

    public SRBFile(SRBFileSystem fileSystem, String parent, String child)
    {
        this.fileSystem = fileSystem;
        if (!parent.startsWith("/"))
            parent = fileSystem.getHomeDirectory() + "/" + parent;
        path = (parent + "/" + child).replaceAll("/+", "/");
        name = path.substring(path.lastIndexOf('/') + 1);
        local = fileSystem.getLocalFile(path);
    }

    public boolean exists()
    {
        return local.exists();
    }

    public long length()
    {
        return local.length();
    }

    public boolean canRead()
    {
        return local.canRead();
    }

    /** Removes the file and its metadata. */
    public boolean delete()
    {
        getMetaFile().delete();
        return local.delete();
    }

    public String getAbsolutePath()
    {
        return path;
    }

    public String getName()
    {
        return name;
    }

    /**
     * The checksum the server computes over the stored bytes; equal to LocalFile.checksum() of
     * a file with the same bytes. The server keeps no checksums, so it is always computed.
     */
    public String checksum(boolean computeOnServer) throws IOException
    {
        if (!local.isFile())
            throw new SRBException("No such SRB file: " + path);
        return new LocalFile(local.getPath()).checksum();
    }

    /**
     * Sets the (name, value) rows of the definable metadata for files, keeping the other names
     * the file has.
     */
    public void modifyMetaData(MetaDataRecordList metaData) throws IOException
    {
        if (!local.isFile())
            throw new SRBException("No such SRB file: " + path);
        SRBMetaDataRecordList records = (SRBMetaDataRecordList) metaData;
        if (!SRBMetaDataSet.DEFINABLE_METADATA_FOR_FILES.equals(records.field))
            throw new SRBException("Metadata field cannot be modified: " + records.field);
        Properties meta = readMetaData();
        String[][] rows = records.table.getValues();
        for (int i = 0; i < rows.length; i++)
        {
            if (rows[i][0] != null && rows[i][1] != null)
                meta.setProperty(rows[i][0], rows[i][1]);
        }
        OutputStream out = new FileOutputStream(getMetaFile());
        try
        {
            meta.store(out, "SRB metadata of " + path);
        }
        finally
        {
            out.close();
        }
    }

    /**
     * The values of one metadata field of this file: the definable metadata for files, or the
     * resource address netprefix (where the resource keeps the bytes: here the local file).
     * Null when the file does not exist.
     */
    public MetaDataRecordList[] query(String fieldName) throws IOException
    {
        String field = SRBMetaDataSet.getField(fieldName);
        if (field == null)
            throw new SRBException("Unknown metadata field: " + fieldName);
        if (!local.exists())
            return null;
        String[][] rows;
        if (SRBMetaDataSet.DEFINABLE_METADATA_FOR_FILES.equals(field))
        {
            Properties meta = readMetaData();
            rows = new String[meta.size()][2];
            int i = 0;
            for (Iterator it = meta.stringPropertyNames().iterator(); it.hasNext(); i++)
            {
                rows[i][0] = (String) it.next();
                rows[i][1] = meta.getProperty(rows[i][0]);
            }
        }
        else
        {
            rows = new String[][] {{field, local.getAbsolutePath()}};
        }
        return new MetaDataRecordList[] {
            new SRBMetaDataRecordList(field, new MetaDataTable(new int[rows.length], rows))};
    }

    SRBFileSystem getFileSystem()
    {
        return fileSystem;
    }

    File getLocalFile()
    {
        return local;
    }

    private File getMetaFile()
    {
        return new File(local.getParentFile(), local.getName() + ".meta");
    }

    private Properties readMetaData() throws IOException
    {
        Properties meta = new Properties();
        File file = getMetaFile();
        if (file.isFile())
        {
            InputStream in = new FileInputStream(file);
            try
            {
                meta.load(in);
            }
            finally
            {
                in.close();
            }
        }
        return meta;
    }
}

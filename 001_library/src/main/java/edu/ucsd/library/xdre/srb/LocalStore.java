package edu.ucsd.library.xdre.srb;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * A file store in a folder of this machine. The files of an object lie in a pairtree of its
 * id: object "bb12345678" with file "1-1.tif" is kept as
 * <baseDir>/bb/12/34/56/78/bb12345678-1-1.tif. Trashed files are moved to the same place under
 * <baseDir>/.trash, replacing an earlier trashed copy.
 */
public class LocalStore implements FileStore
{
    private File baseDir = null;

    public LocalStore(String baseDir)
    {
        this.baseDir = new File(baseDir);
    }

    public File getFile(String object, String file)
    {
        return new File(baseDir, relativePath(object, file));
    }

    public String getPath(String object, String file)
    {
        return getFile(object, file).getAbsolutePath();
    }

    public boolean exists(String object, String file)
    {
        return getFile(object, file).exists();
    }

    public long length(String object, String file)
    {
        return getFile(object, file).length();
    }

    public void write(String object, String file, InputStream in) throws FileStoreException
    {
        File f = getFile(object, file);
        File dir = f.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs())
        {
            throw new FileStoreException("Unable to create path: " + dir.getAbsolutePath());
        }
        OutputStream out = null;
        try
        {
            out = new FileOutputStream(f);
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1)
            {
                out.write(buf, 0, len);
            }
            out.close();
            out = null;
        }
        catch (IOException e)
        {
            throw new FileStoreException("Unable to write " + f.getAbsolutePath() + ": " + e.getMessage(), e);
        }
        finally
        {
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException e)
                {
                }
            }
        }
    }

    public void trash(String object, String file) throws FileStoreException
    {
        File f = getFile(object, file);
        File trashed = new File(new File(baseDir, ".trash"), relativePath(object, file));
        try
        {
            Files.createDirectories(trashed.getParentFile().toPath());
            Files.move(f.toPath(), trashed.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        catch (IOException e)
        {
            throw new FileStoreException("Unable to trash " + f.getAbsolutePath() + ": " + e.getMessage(), e);
        }
    }

    public InputStream getInputStream(String object, String file) throws FileStoreException
    {
        File f = getFile(object, file);
        try
        {
            return new FileInputStream(f);
        }
        catch (IOException e)
        {
            throw new FileStoreException("Unable to read " + f.getAbsolutePath() + ": " + e.getMessage(), e);
        }
    }

    /**
     * The object id cut in two-character folders (the last one shorter for an odd length), then
     * the object id and file name joined by "-".
     */
    private static String relativePath(String object, String file)
    {
        StringBuffer path = new StringBuffer();
        for (int i = 0; i < object.length(); i += 2)
        {
            path.append(object.substring(i, Math.min(i + 2, object.length()))).append(File.separator);
        }
        return path.append(object).append("-").append(file).toString();
    }
}

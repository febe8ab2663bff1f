package edu.ucsd.library.xdre.srb;

import edu.ucsd.library.shared.Text;
import edu.ucsd.library.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * A file store in a folder of this machine. The files of an object lie in a pairtree of its
 * id (Text.pairpath): object "bb12345678" with file "1-1.tif" is kept as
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
        try
        {
            FileUtils.copy(in, new FileOutputStream(f));
        }
        catch (IOException e)
        {
            throw new FileStoreException("Unable to write " + f.getAbsolutePath() + ": " + e.getMessage(), e);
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
     * The pairpath of the object id (two-character folders, the last one shorter for an odd
     * length), then the object id and file name joined by "-".
     */
    private static String relativePath(String object, String file)
    {
        return Text.pairpath(object) + File.separator + object + "-" + file;
    }
}

package edu.ucsd.library.jetl.organizer;

import edu.ucsd.library.util.filter.FileExtensionFilter;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;

import org.apache.log4j.Logger;

/**
 * Groups the files under the given paths into upload tasks, one task per object:
 * <ul>
 * <li>type 0: each matching file under the paths, subfolders included, is a SimpleUploadTask;</li>
 * <li>type 1: each listed folder is one ComplexObjectUploadTask of its own matching files;</li>
 * <li>type 2: a file and its edited twin in the same folder (e.g. a.tif and a-edited.tif) make
 * one PairUploadTask, subfolders included; a file without a twin makes a task alone.</li>
 * </ul>
 * Files are taken in name order. A listed path that is a file stands for itself. A filter such
 * as "*.tif" keeps the files ending in ".tif"; null or "*.*" keeps all.
 */
public class UploadTaskOrganizer {
    private static Logger log = Logger.getLogger(UploadTaskOrganizer.class);
    private static final String EDITED_POSTFIX = "-edited";

    private List<UploadTask> tasks = new ArrayList<UploadTask>();
    private int index = 0;
    private FilenameFilter filter = null;

    public UploadTaskOrganizer(List<String> paths, int uploadType, String fileFilter) {
        if (uploadType < 0 || uploadType > 2)
            throw new IllegalArgumentException("Unsupported upload type: " + uploadType);
        if (fileFilter != null && !fileFilter.equals("*.*"))
            filter = new FileExtensionFilter(fileFilter.startsWith("*") ? fileFilter.substring(1) : fileFilter);

        for (int i=0; i<paths.size(); i++) {
            File path = new File(paths.get(i));
            if (!path.exists()) {
                log.error("Unable to find " + path.getAbsolutePath() + " to upload.");
                continue;
            }
            if (uploadType == 1) {
                List<File> files = matchingFiles(path);
                if (files.size() > 0)
                    tasks.add(new ComplexObjectUploadTask(toPaths(files)));
            } else {
                addTasks(path, uploadType);
            }
        }
    }

    public boolean hasNext() {
        return index < tasks.size();
    }

    public UploadTask next() {
        if (!hasNext())
            throw new NoSuchElementException();
        return tasks.get(index++);
    }

    /**
     * The value that, with the file name, identifies a source file in the triple store.
     * @return the absolute path of the folder holding the file
     */
    public static String getFilePathValue(File file) {
        return file.getAbsoluteFile().getParent();
    }

    /**
     * Adds the type 0 or type 2 tasks of the path, then walks its subfolders.
     */
    private void addTasks(File path, int uploadType) {
        List<File> files = matchingFiles(path);
        for (int i=0; i<files.size(); i++) {
            File file = files.get(i);
            List<String> fileList = new ArrayList<String>();
            if (uploadType == 0) {
                fileList.add(file.getAbsolutePath());
                tasks.add(new SimpleUploadTask(fileList));
            } else {
                String base = baseName(file);
                // an edited file whose original is here goes with the original
                if (base.endsWith(EDITED_POSTFIX)
                        && findFile(files, base.substring(0, base.length() - EDITED_POSTFIX.length())) != null)
                    continue;
                fileList.add(file.getAbsolutePath());
                File edited = base.endsWith(EDITED_POSTFIX) ? null : findFile(files, base + EDITED_POSTFIX);
                if (edited != null)
                    fileList.add(edited.getAbsolutePath());
                tasks.add(new PairUploadTask(fileList));
            }
        }

        File[] entries = path.listFiles();
        if (entries != null) {
            Arrays.sort(entries);
            for (int i=0; i<entries.length; i++) {
                if (entries[i].isDirectory())
                    addTasks(entries[i], uploadType);
            }
        }
    }

    /**
     * @return the files of the folder that pass the filter, in name order; for a file, the file
     */
    private List<File> matchingFiles(File path) {
        List<File> files = new ArrayList<File>();
        File[] entries = path.isDirectory() ? path.listFiles() : new File[] {path};
        if (entries == null)
            return files;
        Arrays.sort(entries);
        for (int i=0; i<entries.length; i++) {
            File entry = entries[i];
            if (entry.isFile() && (filter == null || filter.accept(entry.getParentFile(), entry.getName())))
                files.add(entry);
        }
        return files;
    }

    /**
     * @return the file whose name without extension is base, or null
     */
    private static File findFile(List<File> files, String base) {
        for (int i=0; i<files.size(); i++) {
            if (baseName(files.get(i)).equals(base))
                return files.get(i);
        }
        return null;
    }

    private static String baseName(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private static List<String> toPaths(List<File> files) {
        List<String> paths = new ArrayList<String>();
        for (int i=0; i<files.size(); i++)
            paths.add(files.get(i).getAbsolutePath());
        return paths;
    }
}

package edu.ucsd.library.jetl.organizer;

import java.util.List;

/**
 * The files of one object to upload; generateTasks labels each file for its handler.
 */
public abstract class UploadTask {
    protected List fileList = null;
    protected boolean damsRestImpl = false;
    protected int versionNo = 1;

    public UploadTask(List fileList) {
        this.fileList = fileList;
    }

    /**
     * @return one Pair (label, file path) per file, in the order of fileList
     */
    public abstract List<Pair> generateTasks();

    /**
     * @return the number of components of the object; 1 unless a subclass counts otherwise
     */
    public int getComponentsCount() {
        return 1;
    }
}

/*
 * Maps each file in the list, in list order, to a key built from its position, so the file at
 * zero-based index i becomes component i+1. The component count is simply the list size.
 */
package edu.ucsd.library.jetl.organizer;

import java.util.ArrayList;
import java.util.List;

public class ComplexObjectUploadTask extends UploadTask {
    public ComplexObjectUploadTask(List fileList) {
        super(fileList);
    }

    @Override
    public List<Pair> generateTasks() {
        List<Pair> pairs = new ArrayList<>();
        String filePath = null;
        for (int i=0; i<fileList.size(); i++) {
            filePath = (String)fileList.get(i);
            // With damsRestImpl the position leads the key; otherwise versionNo leads, so
            // versionNo 2 gives 2-1, 2-2 and so on.
            if (damsRestImpl)
                pairs.add(new Pair((i+1)+"-1",filePath)); // e.g., 1-1, 2-1, 3-1, ...
            else
                pairs.add(new Pair(versionNo+"-"+(i+1),filePath)); // e.g., 1-1, 1-2, 1-3, ...
        }
        return pairs;
    }

    @Override
    public int getComponentsCount() {
        return fileList.size();
    }
}

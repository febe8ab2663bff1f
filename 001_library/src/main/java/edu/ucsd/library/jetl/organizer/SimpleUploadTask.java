/*
 * Pairs every file, in list order, with one fixed key: 0-1 when damsRestImpl is set, otherwise an
 * empty string, so all files share the same key.
 */
package edu.ucsd.library.jetl.organizer;

import java.util.ArrayList;
import java.util.List;

public class SimpleUploadTask extends UploadTask {
    public SimpleUploadTask(List fileList) {
        super(fileList);
    }

    @Override
    public List<Pair> generateTasks() {
        List<Pair> pairs = new ArrayList<>();
        String filePath = null;
        for (int i=0; i<fileList.size(); i++) {
            // Each element must be a String, or the cast throws ClassCastException.
            filePath = (String)fileList.get(i);
            if (damsRestImpl)
                pairs.add(new Pair("0-1",filePath));
            else
                pairs.add(new Pair("",filePath));
        }
        return pairs;
    }
}

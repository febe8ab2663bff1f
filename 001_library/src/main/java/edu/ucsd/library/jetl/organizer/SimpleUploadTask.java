package edu.ucsd.library.jetl.organizer;

import java.util.ArrayList;
import java.util.List;

public class SimpleUploadTask extends UploadTask {
    public SimpleUploadTask(List fileList) {
        super(fileList);
    }

    /**
     * Every file gets the same label: "0-1" in REST mode, or an empty label otherwise.
     */
    @Override
    public List<Pair> generateTasks() {
        List<Pair> pairs = new ArrayList<>();
        String tmpFile = null;
        for (int i=0; i<fileList.size(); i++) {
            tmpFile = (String)fileList.get(i);
            if (damsRestImpl)
                pairs.add(new Pair("0-1",tmpFile));
            else
                pairs.add(new Pair("",tmpFile));
        }
        return pairs;
    }
}

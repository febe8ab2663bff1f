/*
 * Labels each file as either an edited copy or a master, by whether its path contains
 * editedFilePostfix after the first character, and pairs it with a key whose form depends on
 * damsRestImpl. The postfix has to be set through the setter before generateTasks runs for it to
 * take effect.
 */
package edu.ucsd.library.jetl.organizer;

import java.util.ArrayList;
import java.util.List;

public class PairUploadTask extends UploadTask {
    private String editedFilePostfix = "-edited";
    public PairUploadTask(List fileList) {
        super(fileList);
    }

    @Override
    public List generateTasks() {
        List<Pair> pairs = new ArrayList<>();
        String filePath = null;
        for (int i=0; i<fileList.size(); i++) {
            filePath = (String)fileList.get(i);
            // indexOf must exceed 0, so a path that starts with the postfix counts as unedited. An
            // empty postfix marks every file unedited, because indexOf("") is 0.
            if (filePath.indexOf(editedFilePostfix)>0) {
                if (damsRestImpl)
                    pairs.add(new Pair("0-4",filePath));
                else
                    pairs.add(new Pair(versionNo+"-"+4,filePath));
            }
            else {
                // Unedited files get 0-1, or an empty key without damsRestImpl.
                if (damsRestImpl)
                    pairs.add(new Pair("0-1",filePath));
                else
                    pairs.add(new Pair("",filePath));
            }
        }
        return pairs;
    }

    public String getEditedFilePostfix() {
        return editedFilePostfix;
    }

    public void setEditedFilePostfix(String editedFilePostfix) {
        this.editedFilePostfix = editedFilePostfix;
    }
}

/*
 * Sorts File objects newest first by their last-modified times, so the most recently changed file
 * comes first.
 */
package app.files;

import java.io.File;
import java.util.Comparator;

class FileRecencyComparator implements Comparator {
    @Override
    public int compare(Object left, Object right) {
        File leftFile = (File) left;
        File rightFile = (File) right;

        // A positive difference means left is newer and sorts first; for example, 2000 against
        // 1000 gives -1.
        long timeDiff = leftFile.lastModified() - rightFile.lastModified();
        if (timeDiff > 0) {
            return -1;
        } else if (timeDiff == 0) {
            return 0;
        } else {
            return 1;
        }
    }

    FileRecencyComparator(FileStore owner) {
    }
}

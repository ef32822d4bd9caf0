/*
 * Orders File entries with directories before files; two files, or two directories, are compared
 * with File.compareTo on their pathnames.
 */
package jp.ne.talsalin.mail.ui;

import java.io.File;
import java.util.Comparator;

class FileComparator implements Comparator {
    final SelectFileActivity activity;

    FileComparator(SelectFileActivity activity) {
        this.activity = activity;
    }

    public int compareFiles(File file1, File file2) {
        if ((file1.isFile() && file2.isFile())
                || (file1.isDirectory() && file2.isDirectory())) {
            return file1.compareTo(file2);
        }

        // Mixed kinds: a directory as first argument sorts first, otherwise the first argument
        // sorts after, so a file against a directory gives 1.
        if (file1.isDirectory()) {
            return -1;
        }

        return 1;
    }

    public int compare(Object file1, Object file2) {
        return compareFiles((File) file1, (File) file2);
    }
}

/*
 * Counts BEGIN:VMSG lines, ignoring case and surrounding spaces, reading the file line by line.
 * The abort flag is volatile, so setAborted(true) from another thread stops the loop before the
 * next line and the count so far is returned; each countMessages call clears the flag first,
 * undoing any earlier abort.
 */
package jp.ne.talsalin.mail.restore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Counts the messages of a backup file.
 */
public final class MessageScanner {
    private static volatile boolean aborted;

    private MessageScanner() {
    }

    public static void setAborted(boolean abort) {
        aborted = abort;
    }

    public static int countMessages(File file) throws IOException {
        aborted = false;
        int count = 0;
        BufferedReader reader = new BufferedReader(new FileReader(file));
        try {
            String line;
            while (!aborted && (line = reader.readLine()) != null) {
                if ("BEGIN:VMSG".equalsIgnoreCase(line.trim())) {
                    count++;
                }
            }
        } finally {
            reader.close();
        }
        return count;
    }
}

// Stand-in for the bundled AOSP Email BinaryTempFileBody.setTempDirectory (all renamed copies).
package mail.library.core.api.internal;

import java.io.File;

public class TempFiles {
    public static void setDirectory(File directory) {
        // nothing to do: Angus Mail and this stand-in keep fetched bodies in memory, no body is spooled to disk
    }
}

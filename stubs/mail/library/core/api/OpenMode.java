// Stand-in for the bundled AOSP Email Folder.OpenMode.
package mail.library.core.api;

public enum OpenMode {
    /**
     * Only READ_WRITE here, while the AOSP Email enum also has READ_ONLY.
     */
    READ_WRITE
}

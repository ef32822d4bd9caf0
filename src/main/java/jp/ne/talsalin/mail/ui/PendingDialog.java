package jp.ne.talsalin.mail.ui;

/**
 * A dialog to show again when the settings screen resumes.
 */
class PendingDialog {
    /**
     * The dialog id and the text to show in it.
     */
    int id;

    String message;
}

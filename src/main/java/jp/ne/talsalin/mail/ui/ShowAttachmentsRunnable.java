/*
 * Runnable that stores an attachment list and a pending list when it is built and passes both to
 * the activity's showAttachments when it runs. It keeps references to the lists rather than
 * copies.
 */
package jp.ne.talsalin.mail.ui;

import java.util.ArrayList;

class ShowAttachmentsRunnable implements Runnable {
    ShowAttachmentsRunnable(ViewMessageActivity activity, ArrayList attachments, ArrayList pending) {
        this.activity = activity;
        this.attachments = attachments;
        this.pending = pending;
    }

    public void run() {
        activity.showAttachments(attachments, pending);
    }

    final ViewMessageActivity activity;
    final ArrayList attachments;
    final ArrayList pending;
}

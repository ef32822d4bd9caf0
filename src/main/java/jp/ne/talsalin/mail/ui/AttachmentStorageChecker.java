/*
 * Runs before the attachments of a message are downloaded. It stops if automatic retrieval is
 * running or the storage status is 2. Otherwise it counts the attachments still to fetch and
 * either shows dialog 1 or starts the download.
 */
package jp.ne.talsalin.mail.ui;

import android.text.TextUtils;
import android.widget.Toast;

import java.util.Iterator;

import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.model.Attachment;
import jp.ne.talsalin.mail.util.MessageUtil;

class AttachmentStorageChecker implements ActionCallback {
    AttachmentStorageChecker(ViewMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void performAction() {
        if (MessageUtil.isAutoRetrievalRunning(activity.getApplicationContext())) {
            activity.showDialog(9);
            return;
        }
        if (MessageUtil.getStorageStatus(activity.getApplicationContext()) == 2) {
            Toast.makeText(activity.getApplicationContext(), R.string.storage_full_warning, Toast.LENGTH_LONG).show();
            return;
        }
        // Counts attachments whose status is not 2 and that have no local file path. For example,
        // three attachments with one already saved give 2.
        int count = 0;
        for (Iterator iterator = activity.attachments.iterator(); iterator.hasNext();) {
            Attachment attachment = (Attachment) iterator.next();
            if (attachment.status != 2 && TextUtils.isEmpty(attachment.filePath))
                count++;
        }

        // Shows dialog 1 only when the downloader's available count is below the number needed; an
        // equal count goes ahead.
        if (activity.attachmentDownloader.getAvailableCount() < count)
            activity.showDialog(1);
        else
            activity.downloadAttachments();
    }

    final ViewMessageActivity activity;
}

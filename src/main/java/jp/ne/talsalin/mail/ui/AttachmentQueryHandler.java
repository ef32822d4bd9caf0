/*
 * Receives finished asynchronous queries started by ThreadMessageAdapter and routes each cursor
 * back to it by token: 1 for delivery status, 2 for attachment lists.
 */
package jp.ne.talsalin.mail.ui;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;

class AttachmentQueryHandler extends AsyncQueryHandler {
    final ThreadMessageAdapter adapter;

    public AttachmentQueryHandler(ThreadMessageAdapter threadmessageadapter, ContentResolver contentresolver) {
        super(contentresolver);
        adapter = threadmessageadapter;
    }

    protected void onQueryComplete(int i, Object obj, Cursor cursor) {
        if (1 == i) {
            // The finally block closes the cursor even if the adapter callback throws.
            try {
                adapter.onDeliveryReport((DeliveryReportTarget) obj, cursor);
            } finally {
                cursor.close();
            }
            return;
        } else
        if (2 == i) {
            try {
                adapter.showAttachments((ViewTag) obj, cursor);
            } finally {
                cursor.close();
            }
            return;
        }
    }
}

/*
 * Reloads the attachments layout whenever observed content changes, with onChange delivered
 * through the given Handler.
 */
package jp.ne.talsalin.mail.ui;

import android.database.ContentObserver;
import android.os.Handler;

class AttachmentsObserver extends ContentObserver {
    final AttachmentsViewerLayout layout;

    AttachmentsObserver(AttachmentsViewerLayout layout, Handler handler) {
        super(handler);
        this.layout = layout;
    }

    @Override
    public void onChange(boolean selfChange) {
        this.layout.reload();
    }
}

/*
 * Dialog confirmation handler that deletes the one message whose URI was captured at construction.
 * Whichever button fires it, deleteMessage receives that same uri.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;
import android.net.Uri;

class DeleteMessageClickListener implements DialogInterface.OnClickListener {
    final ThreadMessageListActivity activity;
    final Uri uri;

    DeleteMessageClickListener(ThreadMessageListActivity activity, Uri uri) {
        this.activity = activity;
        this.uri = uri;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.deleteMessage(uri);
    }
}

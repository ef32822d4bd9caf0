/*
 * Dialog click handler that makes the activity's editor visible, gives it focus and refreshes the
 * message type; unlike the attachment handler, it starts no attachment.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;
import android.view.View;

class ShowComposerClickListener implements DialogInterface.OnClickListener {
    final ThreadMessageListActivity activity;

    ShowComposerClickListener(ThreadMessageListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.editorView.setVisibility(View.VISIBLE);
        activity.editorView.requestFocus();
        activity.refreshMessageType();
    }
}

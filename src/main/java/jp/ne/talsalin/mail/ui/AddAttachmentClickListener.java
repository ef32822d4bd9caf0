/*
 * Dialog click handler that shows the activity's editor, refreshes the message type, then calls
 * addAttachment with null; the dialog and button index are ignored, so any button acts the same.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;
import android.view.View;

class AddAttachmentClickListener implements DialogInterface.OnClickListener {
    final ThreadMessageListActivity activity;

    AddAttachmentClickListener(ThreadMessageListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.editorView.setVisibility(View.VISIBLE);
        activity.refreshMessageType();
        activity.addAttachment(null);
    }
}

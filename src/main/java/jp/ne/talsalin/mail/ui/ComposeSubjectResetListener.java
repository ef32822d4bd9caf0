/*
 * Dialog listener that removes stale attachments, empties the message body and editor, and loads
 * the template given as value.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

class ComposeSubjectResetListener implements DialogInterface.OnClickListener {
    /**
     * コンストラクタ
     * @param activity ComposeActivity
     * @param value String
     */
    ComposeSubjectResetListener(ComposeActivity activity, String value) {
        this.activity = activity;
        this.value = value;
    }

    final String value;
    final ComposeActivity activity;

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        activity.workingMessage.removeStaleAttachments(true);
        activity.workingMessage.setBody("");
        // The size monitor is detached while the text is cleared and the template is loaded, then
        // reattached, so those edits are not reported to it.
        activity.bodyEditor.setMessageSizeMonitor(null);
        activity.bodyEditor.setText("");
        activity.loadTemplate(value);
        activity.bodyEditor.setMessageSizeMonitor(activity.sizeMonitor);
    }
}

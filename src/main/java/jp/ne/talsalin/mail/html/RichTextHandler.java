package jp.ne.talsalin.mail.html;

import android.os.Handler;
import android.os.Message;

/** Shows the editor's progress dialog when a paste takes long (message 0). */
class RichTextHandler extends Handler {
    private final RichTextEditor editor;

    RichTextHandler(RichTextEditor editor) {
        this.editor = editor;
    }

    @Override
    public void handleMessage(Message msg) {
        // Other message codes are ignored. MessageSizeCheckTask removes message 0 when it
        // finishes.
        if (msg.what == 0) {
            editor.progressDialog.show();
        }
    }
}

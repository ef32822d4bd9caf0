package jp.ne.talsalin.mail.ui;

import android.content.Context;
import android.util.AttributeSet;

import jp.ne.talsalin.mail.draft.WorkingMessage;

/** The attachment strip of the composer inside a conversation. */
public class JointAttachmentEditor extends AttachmentEditor {
    public JointAttachmentEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Rebinds to a fresh working message, dropping the rows of the old one. */
    void reset(WorkingMessage workingMessage) {
        // The old message's rows are cleared first, so none of them remain in the strip after the
        // rebind.
        removeAllViews();
        setWorkingMessage(workingMessage);
    }
}

/*
 * Base for one attachment row. bind stores the attachment and lets the subclass fill its views
 * through setValueForItem. It then wires removeButton so that a click asks the AttachmentEditor to
 * drop that attachment. togglePlayback opens the bound attachment in another app, with read
 * permission granted for its URI.
 */
package jp.ne.talsalin.mail.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;

import jp.ne.talsalin.mail.model.Attachment;

/** One row of the attachment strip of the composer. */
public abstract class AttachmentComposerItemView extends LinearLayout {
    final Context context;
    Attachment attachment;
    android.view.View itemView;
    Button removeButton;

    public AttachmentComposerItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public abstract void setValueForItem(Attachment item);

    /** Binds the attachment and wires the remove button to the editor. */
    void bind(AttachmentEditor editor, Attachment item) {
        attachment = item;
        setValueForItem(item);
        // setValueForItem runs first, so a subclass can assign removeButton there; if it stays
        // null, the row has no remove action.
        if (removeButton != null) {
            removeButton.setOnClickListener(new RemoveListener(editor, item));
        }
    }

    /** Plays or shows the attachment in a viewer app. */
    void togglePlayback() {
        // Nothing happens before bind has run.
        if (attachment == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The viewer gets temporary read access to the attachment URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(attachment.uri, attachment.mimeType);
        // When no app can show the type, the tap is silently ignored.
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // no viewer installed
        }
    }

    private static class RemoveListener implements OnClickListener {
        private final AttachmentEditor editor;
        private final Attachment item;

        RemoveListener(AttachmentEditor editor, Attachment item) {
            this.editor = editor;
            this.item = item;
        }

        @Override
        public void onClick(android.view.View v) {
            editor.removeAttachment(item);
        }
    }
}

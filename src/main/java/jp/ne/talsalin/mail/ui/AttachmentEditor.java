/*
 * Keeps a strip of rows in step with a WorkingMessage. Every change (setting the message, adding,
 * replacing, removing) goes to the message first, and then update rebuilds all rows from scratch.
 * Each non-inline attachment gets a row class chosen by its MIME type prefix, and each row calls
 * removeAttachment from its remove button. The constructor casts the context, so the view must be
 * created from an Activity.
 */
package jp.ne.talsalin.mail.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;

import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.draft.WorkingMessage;
import jp.ne.talsalin.mail.model.Attachment;

/** The attachment strip of the composer: one row per attachment of the working message. */
public class AttachmentEditor extends LinearLayout {
    final Activity activity;
    WorkingMessage workingMessage;

    public AttachmentEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        activity = (Activity) context;
    }

    public void setWorkingMessage(WorkingMessage workingMessage) {
        this.workingMessage = workingMessage;
        update();
    }

    /** Adds a prepared attachment, replacing {@code replaced} when given. */
    void handleAddResult(Attachment added, Attachment replaced) {
        // The old attachment is removed only after the new one was accepted, so a rejected
        // replacement keeps the old attachment; a rejection shows the size-limit toast.
        if (workingMessage.addAttachmentAfter(added, replaced)) {
            if (replaced != null) {
                workingMessage.removeAttachment(replaced);
            }
        } else {
            Toast.makeText(activity, R.string.exceed_mail_size_limitation, Toast.LENGTH_LONG).show();
        }
        // Rebuilt even when the add was rejected.
        update();
    }

    void removeAttachment(Attachment attachment) {
        workingMessage.removeAttachment(attachment);
        update();
    }

    /** Rebuilds the rows from the working message's non-inline attachments. */
    void update() {
        // Clearing first keeps repeated calls from duplicating rows.
        removeAllViews();
        if (workingMessage == null) {
            return;
        }
        ArrayList attachments = workingMessage.getAttachments();
        for (Object o : attachments) {
            Attachment attachment = (Attachment) o;
            if (attachment.isInline()) {
                continue;
            }
            // A null MIME type counts as empty and gets the plain file row.
            String type = attachment.mimeType == null ? "" : attachment.mimeType;
            AttachmentComposerItemView view;
            if (type.startsWith("image/")) {
                view = new ImageAttachmentComposerView(activity, null);
            } else if (type.startsWith("video/")) {
                view = new VideoAttachmentComposerView(activity, null);
            } else if (type.startsWith("audio/")) {
                // For example, audio/amr uses the inflated layout, whose root must be an
                // AttachmentComposerItemView or the cast fails.
                view = (AttachmentComposerItemView) LayoutInflater.from(activity).inflate(
                        R.layout.audio_attachment_composer_view, this, false);
            } else {
                view = new FileAttachmentComposerView(activity, null);
            }
            view.bind(this, attachment);
            addView(view);
        }
        // Hidden when no row was added, for example when every attachment is inline.
        setVisibility(getChildCount() > 0 ? VISIBLE : GONE);
    }
}

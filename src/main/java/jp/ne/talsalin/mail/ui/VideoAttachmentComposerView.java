/*
 * Composer row for an attached video, built in code from a label and a delete button. bind stores
 * the AttachmentEditor and shows the item, and the label and button clicks reach pickVideo and
 * removeVideo through their listeners.
 */
package jp.ne.talsalin.mail.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.TextView;

import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.model.Attachment;
import jp.ne.talsalin.mail.util.MessageUtil;

/** Attachment row for a video; click picks another, remove drops it. */
public class VideoAttachmentComposerView extends AttachmentComposerItemView {
    private final TextView label;
    AttachmentEditor editor;

    public VideoAttachmentComposerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        label = new TextView(context);
        // Width 0 with weight 1 lets the label take the space left beside the delete button.
        addView(label, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        label.setOnClickListener(new VideoPickClickListener(this));
        removeButton = new Button(context);
        removeButton.setText(R.string.delete);
        addView(removeButton);
        removeButton.setOnClickListener(new VideoRemoveClickListener(this));
        // itemView points at this row itself.
        itemView = this;
    }

    @Override
    public void setValueForItem(Attachment item) {
        attachment = item;
        // Label format: the name, then the formatted size in parentheses, for example "clip.mp4 ("
        // + size + ")".
        label.setText(item.name + " (" + MessageUtil.formatFileSize(item.size) + ")");
    }

    @Override
    void bind(AttachmentEditor editor, Attachment item) {
        this.editor = editor;
        setValueForItem(item);
    }

    /** Lets the user pick a video; the composer adds the result (its request 11). */
    void pickVideo(String mimeType) {
        // The context must be an Activity for the cast, and the result returns to that activity
        // with request code 11.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType(mimeType);
        ((Activity) context).startActivityForResult(intent, 11);
    }

    void removeVideo() {
        // Does nothing until both the editor and the attachment have been set by bind.
        if (editor != null && attachment != null) {
            editor.removeAttachment(attachment);
        }
    }
}

/*
 * Builds a horizontal row with a check box and a label for one attachment that is not received
 * yet, so a list can offer parts to fetch. The caller's listener hears every change of the box,
 * whether it comes from a tap, from toggle(), or from a click on the row, which goes to an
 * AttachmentToggleListener built around this item. isChecked and getAttachment let the owner read
 * the choice back.
 */
package jp.ne.talsalin.mail.ui;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.model.Attachment;
import jp.ne.talsalin.mail.util.MessageUtil;

/**
 * One checkable row of an attachment that is not received yet.
 */
public class AttachmentFileItem extends LinearLayout {
    private final Attachment attachment;
    private final CheckBox checkBox;

    public AttachmentFileItem(Context context, Attachment attachment,
            CompoundButton.OnCheckedChangeListener listener) {
        super(context);
        this.attachment = attachment;
        setOrientation(HORIZONTAL);
        checkBox = new CheckBox(context);
        // The box is not focusable, so focus and clicks stay with the row rather than the box.
        checkBox.setFocusable(false);
        checkBox.setOnCheckedChangeListener(listener);
        addView(checkBox);
        TextView name = new TextView(context);
        // a body part not received yet is named as BodyTextAttachmentView names it
        name.setText((attachment.isBodyText() ? context.getString("text/html".equalsIgnoreCase(attachment.mimeType)
                ? R.string.html_body_text : R.string.body_text) : attachment.name)
                + "   " + MessageUtil.formatFileSize(attachment.size));
        addView(name);
        setOnClickListener(new AttachmentToggleListener(this));
    }

    public boolean isChecked() {
        return checkBox.isChecked();
    }

    public Attachment getAttachment() {
        return attachment;
    }

    /**
     * Flipping the box fires the listener given to the constructor, just as a tap on the box
     * would.
     */
    public void toggle() {
        checkBox.toggle();
    }
}

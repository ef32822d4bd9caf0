package jp.ne.talsalin.mail.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.TextView;

import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.model.Attachment;
import jp.ne.talsalin.mail.util.MessageUtil;

/** Attachment row for any other file; click opens it. */
public class FileAttachmentComposerView extends AttachmentComposerItemView {
    private final TextView label;

    public FileAttachmentComposerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        label = new TextView(context);
        addView(label, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        label.setOnClickListener(new OpenAttachmentClickListener(this));
        removeButton = new Button(context);
        removeButton.setText(R.string.delete);
        addView(removeButton);
        itemView = this;
    }

    @Override
    public void setValueForItem(Attachment item) {
        attachment = item;
        label.setText(item.name + " (" + MessageUtil.formatFileSize(item.size) + ")");
    }
}

package jp.ne.talsalin.mail.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.ImageView;

import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.model.Attachment;

/** Attachment row showing a picture; click picks another, remove clears it. */
public class ImageAttachmentComposerView extends AttachmentComposerItemView {
    private final ImageView imageView;
    AttachmentEditor editor;

    public ImageAttachmentComposerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        imageView.setAdjustViewBounds(true);
        imageView.setMaxHeight(context.getResources().getDisplayMetrics().widthPixels / 4);
        addView(imageView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        imageView.setOnClickListener(new PickImageClickListener(this));
        removeButton = new Button(context);
        removeButton.setText(R.string.delete);
        addView(removeButton);
        removeButton.setOnClickListener(new ClearImageClickListener(this));
        itemView = this;
    }

    @Override
    public void setValueForItem(Attachment item) {
        attachment = item;
        imageView.setImageURI(item.uri);
    }

    @Override
    void bind(AttachmentEditor editor, Attachment item) {
        this.editor = editor;
        setValueForItem(item);
    }

    void clearImage() {
        if (editor != null && attachment != null) {
            editor.removeAttachment(attachment);
        }
    }

    /** Lets the user pick a picture; the composer adds the result (its request 10). */
    void openPhotoBrowser(String mimeType) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType(mimeType);
        ((Activity) context).startActivityForResult(intent, 10);
    }
}

/*
 * Attachment row whose click opens the file through OpenAttachmentClickListener2 once it is on the
 * device. setAttachment reads the state from filePath: a file hides the progress bar and sets the
 * click, and no file calls initHandler and greys the name. onFailed turns the name black and sets
 * the click as well. The child views are looked up in onFinishInflate, so the view must come from
 * a layout with those ids before setAttachment or onFailed runs.
 */
package jp.ne.talsalin.mail.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.icon.SkinResourceManager;
import jp.ne.talsalin.mail.model.Attachment;
import jp.ne.talsalin.mail.util.MessageUtil;

/**
 * An attachment the app cannot show itself: opened by another application.
 */
public class UnsupportedAttachmentView extends AttachmentView {
    private View.OnClickListener clickListener;

    public UnsupportedAttachmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        clickListener = new OpenAttachmentClickListener2(this);
    }

    private void bindViews() {
        typeImage = (ImageView) findViewById(R.id.type_image);
        // The type image is always the skin's attachment list icon, whatever the attachment type.
        typeImage.setImageDrawable(SkinResourceManager.getDrawable("ic_header_info_attachment_list"));
        description = (TextView) findViewById(R.id.attachment_name);
        progressBar = (ProgressBar) findViewById(R.id.download_progress);
    }

    @Override
    protected void onFailed() {
        description.setTextColor(getResources().getColor(R.color.black));
        this.setOnClickListener(clickListener);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        bindViews();
    }

    @Override
    public void setAttachment(Attachment attachment) {
        this.attachment = attachment;
        if (attachment.filePath != null) {
            progressBar.setVisibility(View.GONE);
            this.setOnClickListener(clickListener);
        } else {
            // No local file yet: initHandler is called, and the row gets no click listener until
            // onFailed or a later setAttachment with a file.
            this.initHandler();
        }

        // The name and the formatted size are separated by three spaces.
        description.setText(attachment.name + "   " + MessageUtil.formatFileSize(attachment.size));
        description.setTextColor(getResources().getColor(
                attachment.filePath != null ? R.color.black : R.color.gray));
    }
}

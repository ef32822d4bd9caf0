/*
 * Attachment row for a video in a shown message, using the platform play icon as its type image.
 * setAttachment enables the icon and the click when filePath is set; otherwise it disables the
 * icon, calls initHandler and greys the name. onFailed enables the icon and click again and turns
 * the name black. Clicks go to VideoAttachmentClickListener, and playVideo opens the attachment
 * through openAttachment.
 */
package jp.ne.talsalin.mail.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.model.Attachment;

public class VideoAttachmentView extends AttachmentView {
    private View.OnClickListener clickListener;

    public VideoAttachmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        clickListener = new VideoAttachmentClickListener(this);
    }

    /**
     * Runs from onFinishInflate, so type_image, attachment_name and download_progress must be in
     * the inflated layout.
     */
    private void bindViews() {
        typeImage = (ImageView) findViewById(R.id.type_image);
        typeImage.setImageResource(android.R.drawable.ic_media_play);
        description = (TextView) findViewById(R.id.attachment_name);
        progressBar = (ProgressBar) findViewById(R.id.download_progress);
    }

    void playVideo() {
        openAttachment();
    }

    @Override
    protected void onFailed() {
        typeImage.setEnabled(true);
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
            typeImage.setEnabled(true);
            this.setOnClickListener(clickListener);
        } else {
            // With no local file the play icon is disabled and no click listener is set here.
            typeImage.setEnabled(false);
            this.initHandler();
        }

        description.setText(attachment.name);
        description.setTextColor(getResources().getColor(
                attachment.filePath != null ? R.color.black : R.color.gray));
    }
}

package jp.ne.talsalin.mail.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.icon.SkinResourceManager;
import jp.ne.talsalin.mail.model.Attachment;
import jp.ne.talsalin.mail.provider.EmailProvider;
import jp.ne.talsalin.mail.util.MessageUtil;

public class ImageAttachmentView extends AttachmentView implements View.OnClickListener {
    public ImageAttachmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void bindViews() {
        typeImage = (ImageView) findViewById(R.id.thumbnail);
        description = (TextView) findViewById(R.id.attachment_name);
        progressBar = (ProgressBar) findViewById(R.id.download_progress);
    }

    private void showThumbnail() {
        Bitmap bitmap = MessageUtil.decodeBitmapSafely(
                EmailProvider.fileFromPath(context, attachment.filePath).getPath(), attachment.mimeType, true);
        if (bitmap != null) {
            typeImage.setImageBitmap(bitmap);
        } else {
            typeImage.setImageDrawable(SkinResourceManager.getDrawable("default_inline_image"));
        }
    }

    public void onClick(View view) {
        openAttachment();
    }

    @Override
    protected void onFailed() {
        if (attachment.filePath != null) {
            showThumbnail();
        }
        description.setTextColor(getResources().getColor(R.color.black));
        this.setOnClickListener(this);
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
            showThumbnail();
            this.setOnClickListener(this);
        } else {
            typeImage.setImageDrawable(SkinResourceManager.getDrawable("default_inline_image"));
            this.initHandler();
        }

        description.setText(attachment.name);
        description.setTextColor(getResources().getColor(
                attachment.filePath != null ? R.color.black : R.color.gray));
    }
}

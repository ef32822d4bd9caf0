package jp.ne.talsalin.mail.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.model.Attachment;
import jp.ne.talsalin.mail.icon.SkinResourceManager;
import jp.ne.talsalin.mail.provider.EmailProvider;

public class AudioAttachmentView extends AttachmentView {
    private View.OnClickListener clickListener;

    public AudioAttachmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // init listener
        clickListener = new AudioPlayClickListener(this);
    }

    private void bindViews() {
        typeImage = (ImageView) findViewById(R.id.type_image);
        typeImage.setEnabled(false);
        typeImage.setImageDrawable(SkinResourceManager.getDrawable("ic_audio"));

        description = (TextView) findViewById(R.id.audio_description);
        progressBar = (ProgressBar) findViewById(R.id.download_progress);
    }

    @Override
    protected void onFailed() {
        // A failed download enables the icon, turns the text black and makes the row clickable.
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
    public void setAttachment(Attachment attachments) {
        this.attachment = attachments;
        if (attachment.filePath != null) {
            progressBar.setVisibility(View.GONE);
            File file = EmailProvider.fileFromPath(context, attachment.filePath);
            typeImage.setEnabled(file.exists());
            this.setOnClickListener(clickListener);
        } else {
            this.initHandler();
        }

        description.setText(attachment.name);
        description.setTextColor(getResources().getColor(
                attachment.filePath != null ? R.color.black : R.color.gray));
    }
}

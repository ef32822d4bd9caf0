package jp.ne.talsalin.mail.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.model.Attachment;
import jp.ne.talsalin.mail.icon.SkinResourceManager;
import jp.ne.talsalin.mail.util.MessageUtil;

/**
 * Composer row for an audio attachment. The row itself is the item view, and clicks on the audio
 * area go to ComposerClickListener.
 */
public class AudioAttachmentComposerView extends AttachmentComposerItemView {
    private TextView fileName;
    private TextView fileSize;
    private View.OnClickListener clickListener = new ComposerClickListener(this);
    private LinearLayout audioView;

    public AudioAttachmentComposerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        //item view is this view.
        this.itemView = this;
    }

    /**
     * Must run after inflation, since the children do not exist before onFinishInflate.
     * removeButton belongs to the superclass.
     */
    private void bindViews() {
        fileName = (TextView) findViewById(R.id.file_name);
        fileSize = (TextView) findViewById(R.id.file_size);

        removeButton = (Button) findViewById(R.id.remove_button);

        audioView = (LinearLayout) findViewById(R.id.audio_attachment_view);
        audioView.setOnClickListener(clickListener);

        ImageView iconView = (ImageView) findViewById(R.id.mms_music_icon);
        iconView.setImageDrawable(SkinResourceManager.getDrawable("ic_mms_music"));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        bindViews();
    }

    @Override
    public void setValueForItem(Attachment item) {
        fileName.setText(item.name);
        // The size is shown as formatted by MessageUtil.formatFileSize.
        fileSize.setText(MessageUtil.formatFileSize(item.size));
    }
}

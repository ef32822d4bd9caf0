/*
 * Shows a body-text attachment as an icon, a label and a size. The label is greyed while the
 * attachment has no content, and the whole view is hidden when loading fails.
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
import jp.ne.talsalin.mail.icon.SkinResourceManager;
import jp.ne.talsalin.mail.util.MessageUtil;

public class BodyTextAttachmentView extends AttachmentView {
	public BodyTextAttachmentView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Binds the description and progress views after inflation. setAttachment writes to
	 * description, so onFinishInflate must have run before it is called.
	 */
	private void updateVisibility() {
		this.description = ((TextView) findViewById(R.id.body_text_describe));
		this.progressBar = ((ProgressBar) findViewById(R.id.download_progress));
		ImageView icon = (ImageView) findViewById(R.id.text_content_icon);
		icon.setImageDrawable(SkinResourceManager
				.getDrawable("ic_text_content"));
	}

	@Override
	protected void onFailed() {
		setVisibility(View.GONE);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		updateVisibility();
	}

	@Override
	public void setAttachment(Attachment attachment) {
		this.attachment = attachment;
		initHandler();
		// The MIME check ignores case, so text/html or TEXT/HTML selects the HTML label. Any other
		// type gets the plain body label, followed by three spaces and the formatted size.
		StringBuilder builder = new StringBuilder()
				.append(this.context.getString((!"text/html"
						.equalsIgnoreCase(attachment.mimeType)) ? R.string.body_text
						: R.string.html_body_text)).append("   ")
				.append(MessageUtil.formatFileSize(attachment.size));
		this.description.setText(builder.toString());
		this.description
				.setTextColor(getResources().getColor((attachment.content != null) ? R.color.black
						: R.color.gray));
	}
}

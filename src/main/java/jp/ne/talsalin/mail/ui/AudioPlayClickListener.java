/*
 * Click listener that opens the AudioAttachmentView's attachment whenever its view is clicked.
 */
package jp.ne.talsalin.mail.ui;

import android.view.View;

class AudioPlayClickListener implements View.OnClickListener {
	final AudioAttachmentView view;

	AudioPlayClickListener(AudioAttachmentView audioattachmentview) {
		view = audioattachmentview;
	}

	public void onClick(View view1) {
		view.openAttachment();
	}
}

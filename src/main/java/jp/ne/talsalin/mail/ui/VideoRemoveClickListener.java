/*
 * Click handler that tells the VideoAttachmentComposerView it was built with to remove its video.
 * The clicked view is not used.
 */
package jp.ne.talsalin.mail.ui;

import android.view.View;

class VideoRemoveClickListener implements View.OnClickListener {
    VideoRemoveClickListener(VideoAttachmentComposerView view) {
        composer = view;
    }

    public void onClick(View view) {
        composer.removeVideo();
    }

    final VideoAttachmentComposerView composer;
}

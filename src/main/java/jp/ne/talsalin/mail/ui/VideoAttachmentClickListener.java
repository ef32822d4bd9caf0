/*
 * Click handler that tells the VideoAttachmentView it was built with to play its video. The
 * clicked view is not used.
 */
package jp.ne.talsalin.mail.ui;

import android.view.View;

class VideoAttachmentClickListener implements View.OnClickListener {
    VideoAttachmentClickListener(VideoAttachmentView view) {
        this.view = view;
    }

    public void onClick(View view) {
        this.view.playVideo();
    }

    final VideoAttachmentView view;
}

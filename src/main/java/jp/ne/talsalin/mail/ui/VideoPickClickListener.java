package jp.ne.talsalin.mail.ui;

import android.view.View;

class VideoPickClickListener implements View.OnClickListener {
    VideoPickClickListener(VideoAttachmentComposerView view) {
        composer = view;
    }

    public void onClick(View view) {
        // Opens the picker restricted to video MIME types.
        composer.pickVideo("video/*");
    }

    final VideoAttachmentComposerView composer;
}

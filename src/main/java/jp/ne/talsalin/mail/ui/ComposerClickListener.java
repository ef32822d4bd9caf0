/*
 * View click handler that passes every click straight to the composer's togglePlayback; the
 * clicked view itself is ignored.
 */
package jp.ne.talsalin.mail.ui;

import android.view.View;

class ComposerClickListener implements View.OnClickListener {
    final AudioAttachmentComposerView composer;

    ComposerClickListener(AudioAttachmentComposerView composer) {
        this.composer = composer;
    }

    @Override
    public void onClick(View v) {
        composer.togglePlayback();

    }
}

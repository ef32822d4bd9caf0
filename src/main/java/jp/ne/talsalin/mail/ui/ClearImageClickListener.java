/*
 * Click handler that tells the image attachment composer view to clear its current image.
 */
package jp.ne.talsalin.mail.ui;

import android.view.View;

class ClearImageClickListener implements View.OnClickListener {

    final ImageAttachmentComposerView view;

    ClearImageClickListener(ImageAttachmentComposerView c) {
        view = c;
    }

    @Override
    public void onClick(View v) {
        view.clearImage();
    }
    
}

package jp.ne.talsalin.mail.ui;

import android.view.View;

class PickImageClickListener implements View.OnClickListener {

    final ImageAttachmentComposerView view;

    PickImageClickListener(ImageAttachmentComposerView c) {
        view = c;
    }

    @Override
    public void onClick(View v) {
        // The MIME filter limits the browser to images of any subtype.
        view.openPhotoBrowser("image/*");
    }
    
}

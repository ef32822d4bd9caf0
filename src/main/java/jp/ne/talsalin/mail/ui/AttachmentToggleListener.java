/*
 * Forwards each click on the view it is attached to into a toggle of the attachment item passed at
 * construction.
 */
package jp.ne.talsalin.mail.ui;

import android.view.View;

class AttachmentToggleListener implements View.OnClickListener {

    final AttachmentFileItem item;

    AttachmentToggleListener(AttachmentFileItem item) {
        this.item = item;
    }

    public void onClick(View v) {
        this.item.toggle();
    }

}

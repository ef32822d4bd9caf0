/*
 * Keeps an UnloadMessageView's running count and total byte size of checked attachments in step
 * with each checkbox change, and relabels its continue button with the new count.
 */
package jp.ne.talsalin.mail.ui;

import android.widget.CompoundButton;

import jp.ne.talsalin.mail.R;

class AttachmentCheckListener implements CompoundButton.OnCheckedChangeListener {
    final UnloadMessageView view;

    AttachmentCheckListener(UnloadMessageView unloadmessageview) {
        view = unloadmessageview;
    }

    public void onCheckedChanged(CompoundButton compoundbutton, boolean flag) {
        // The button's direct parent must be an AttachmentFileItem; otherwise this cast throws.
        AttachmentFileItem attachmentfileitem = (AttachmentFileItem) compoundbutton.getParent();
        long l = attachmentfileitem.getAttachment().size;
        // Example: checking two 100-byte items gives count 2 and size 200; unchecking one then
        // gives 1 and 100.
        if (flag) {
            view.checkedCount = 1 + view.checkedCount;
            view.checkedSize = l + view.checkedSize;
        } else {
            view.checkedCount = view.checkedCount - 1;
            view.checkedSize = view.checkedSize - l;
        }
        view.continueButton.setText(view.context.getString(R.string.continue_receive_button_text, new Object[] {
            Integer.valueOf(view.checkedCount)
        }));
    }
}

/*
 * Handles the continue button of an UnloadMessageView: without network it only shows a toast;
 * otherwise it rebuilds the list of selected attachments from the checked child items, sets each
 * attachment's status, then hands off to the view's callback.
 */
package jp.ne.talsalin.mail.ui;

import android.view.View;
import android.widget.Toast;

import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.util.MessageUtil;

class ContinueReceiveClickListener implements View.OnClickListener {
    final UnloadMessageView view;

    ContinueReceiveClickListener(UnloadMessageView unloadmessageview) {
        view = unloadmessageview;
    }

    public void onClick(View view1) {
        if (!MessageUtil.isNetworkAvailable(view.context)) {
            Toast.makeText(view.context, R.string.retrieve_later, Toast.LENGTH_LONG).show();
            return;
        }
        // Cleared first so repeated clicks don't accumulate duplicates; only direct children that
        // are AttachmentFileItem are scanned.
        view.selectedAttachments.clear();
        int i = view.getChildCount();
        for (int j = 0; j < i; j++)
        {
            View view2 = view.getChildAt(j);
            if (!(view2 instanceof AttachmentFileItem))
                continue;
            AttachmentFileItem attachmentfileitem = (AttachmentFileItem) view2;
            if (attachmentfileitem.isChecked()) {
                attachmentfileitem.getAttachment().status = 4;
                view.selectedAttachments.add(attachmentfileitem.getAttachment());
            } else {
                attachmentfileitem.getAttachment().status = 0;
            }
        }
        view.callback.performAction();
    }
}

/*
 * Click handler that starts the delivery report for the activity's current mail, passing its
 * mailId and message type to MessageUtil.
 */
package jp.ne.talsalin.mail.ui;

import android.view.View;

import jp.ne.talsalin.mail.util.MessageUtil;

class ForwardClickListener implements View.OnClickListener {
    ForwardClickListener(ViewMessageActivity activity) {
        this.activity = activity;
    }

    public void onClick(View view) {
        MessageUtil.startDeliveryReport(activity, activity.mailId, activity.message.messageType);
    }

    final ViewMessageActivity activity;
}

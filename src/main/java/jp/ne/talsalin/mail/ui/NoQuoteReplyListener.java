package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

import java.util.ArrayList;

import jp.ne.talsalin.mail.util.MessageUtil;

/**
 * OK of the viewer's no-quote dialog: replies to the SIM message (an SMS) without quoting it.
 */
class NoQuoteReplyListener implements DialogInterface.OnClickListener {
    NoQuoteReplyListener(ViewMessageActivity activity, ArrayList to, ArrayList cc) {
        this.activity = activity;
        this.to = to;
        this.cc = cc;
    }

    public void onClick(DialogInterface dialog, int which) {
        // No source message is passed, so the reply is not quoted. The to and cc lists come from
        // the viewer.
        MessageUtil.replyMessage(activity, null, to, cc, 2, false);
    }

    final ViewMessageActivity activity;
    final ArrayList to;
    final ArrayList cc;
}

/*
 * Opens the delivery report for one message, using the message id and msg_type captured when
 * ThreadMessageAdapter bound the row's icon.
 */
package jp.ne.talsalin.mail.ui;

import android.view.View;

import jp.ne.talsalin.mail.util.MessageUtil;

class DeliveryReportClickListener implements View.OnClickListener {
	final ThreadMessageAdapter adapter;
	final long messageId;
	final int msgType;

	DeliveryReportClickListener(ThreadMessageAdapter threadmessageadapter,
			long l, int i) {
		adapter = threadmessageadapter;
		messageId = l;
		msgType = i;
	}

	public void onClick(View view) {
		MessageUtil.startDeliveryReport(adapter.context2, messageId, msgType);
	}
}

/*
 * Finishes the NewMessageDialogActivity it holds when it receives the NEW_MESSAGE_DIALOG_FINISH
 * action. Any other action delivered to it is ignored.
 */
package jp.ne.talsalin.mail.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 新着通知ダイアログアクティビティを閉じるハンドラ
 *
 */
class NewMessageFinishReceiver extends BroadcastReceiver {

	final NewMessageDialogActivity activity;

	NewMessageFinishReceiver(NewMessageDialogActivity a) {
		activity = a;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("jp.ne.talsalin.mail.ui.NEW_MESSAGE_DIALOG_FINISH".equals(intent.getAction())) {
			activity.finish();
		}
	}
}

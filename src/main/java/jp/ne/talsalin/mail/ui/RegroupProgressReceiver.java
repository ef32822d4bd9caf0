/*
 * Copies the regroup_thread extra of any broadcast it receives into the regroup progress dialog's
 * message, without checking the action. The update is skipped when the dialog is missing or
 * hidden, or when the extra is empty or absent.
 */
package jp.ne.talsalin.mail.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

/**
 * スレッド再構築中ダイアログの更新ハンドラ
 * 
 */
class RegroupProgressReceiver extends BroadcastReceiver {

	final MessageMainActivity activity;

	RegroupProgressReceiver(MessageMainActivity a) {
		activity = a;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String updateMessage = intent.getStringExtra("regroup_thread");
		if (activity.progressDialogRegroup != null && activity.progressDialogRegroup.isShowing()
				&& !TextUtils.isEmpty(updateMessage)) {
			activity.progressDialogRegroup.setMessage(updateMessage);
		}
	}
}

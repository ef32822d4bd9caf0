/*
 * Updates the migration progress dialog from broadcasts. A process action replaces the dialog's
 * message text. A low-storage action closes the dialog and shows dialog 6.
 */
package jp.ne.talsalin.mail.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

/**
 * 携帯メール旧データコピーダイアログの更新ハンドラ
 * 
 */
class CopyProgressReceiver extends BroadcastReceiver {

	final MessageMainActivity activity;

	CopyProgressReceiver(MessageMainActivity a) {
		activity = a;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if ("jp.ne.talsalin.mail.provider.PREINSTALL_COPY_OLD_DATA_PROCESS".equals(action)) {
			String updateMessage = intent.getStringExtra("migrate_message");
			// An empty or missing message extra is ignored, so the dialog keeps its last text;
			// nothing happens if the dialog is absent or hidden.
			if (activity.progressDialogMigrate != null && activity.progressDialogMigrate.isShowing()
					&& !TextUtils.isEmpty(updateMessage)) {
				activity.progressDialogMigrate.setMessage(updateMessage);
			}
		
		} else if ("jp.ne.talsalin.mail.provider.PREINSTALL_COPY_OLD_DATA_LOW_STORAGE".equals(action)) {
			if (activity.progressDialogMigrate != null && activity.progressDialogMigrate.isShowing()) {
				activity.progressDialogMigrate.dismiss();
			}
			activity.showDialog(6);
			// Records dialog 6 in pendingDialogId, the same way the other blocking dialogs are
			// recorded.
			activity.pendingDialogId = 6;
		
		}
	}
}

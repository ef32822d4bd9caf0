/*
 * Routes the completion of asynchronous inserts on MessageMainActivity's ContentResolver into the
 * activity's migration flow. Token 0 and token 1 each unregister their receiver and dismiss their
 * progress dialog, then either show a blocking dialog or move the activity to its next step.
 */
package jp.ne.talsalin.mail.ui;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.net.Uri;

import jp.ne.talsalin.mail.util.MessageUtil;

/**
 * {@link MessageMainActivity} 用のコンテントプロバイダへの非同期アクセスハンドラ
 * 
 */
class ActivityQueryHandler extends AsyncQueryHandler {

	final MessageMainActivity activity;

	public ActivityQueryHandler(MessageMainActivity a, ContentResolver cr) {
		super(cr);
		activity = a;
	}

	@Override
	protected void onInsertComplete(int token, Object cookie, Uri uri) {
		switch (token) {
		case 0: // 旧データコピー完了
			activity.unregisterQuietly(activity.preinstallReceiver);
			if (activity.progressDialogMigrate != null) {
				activity.progressDialogMigrate.dismiss();
			}
			// When redirect is required and airplane mode is on, dialog 9 is shown and recorded in
			// pendingDialogId. Otherwise the activity continues straight away.
			if (activity.shouldRedirect && MessageUtil.isAirplaneModeOn(activity.getApplicationContext())) {
				activity.showDialog(9);
				activity.pendingDialogId = 9;
			} else {
				activity.continueAfterMigration();
			}
			break;

		case 1: // スレッド再構築完了
			activity.unregisterQuietly(activity.regroupReceiver);
			if (activity.progressDialogRegroup != null) {
				activity.progressDialogRegroup.dismiss();
			}
			// Dialog 12 also needs the MMS database to be absent. Without that, beginMigration
			// runs at once.
			if (!activity.hasMmsDatabase() && activity.shouldRedirect && MessageUtil.isAirplaneModeOn(activity.getApplicationContext())) {
				activity.showDialog(12);
				activity.pendingDialogId = 12;
			} else {
				activity.beginMigration();
			}
			break;
		}
	}

}

/*
 * Waits for airplane mode to be off and does nothing while it stays on. Once it is off, the
 * receiver unregisters itself, so it acts at most once per registration, and broadcasts a stop
 * action. It picks the regroup stop action while the regroup progress dialog is showing, and the
 * copy stop action otherwise.
 */
package jp.ne.talsalin.mail.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.ne.talsalin.mail.util.MessageUtil;

class StopOnPermissionReceiver extends BroadcastReceiver {

	final MessageMainActivity activity;

	StopOnPermissionReceiver(MessageMainActivity a) {
		activity = a;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (MessageUtil.isAirplaneModeOn(activity.getApplicationContext())) {
			return;
		}
		activity.unregisterReceiver(this);

		Intent stopIntent = null;
		if (activity.progressDialogRegroup != null && activity.progressDialogRegroup.isShowing()) {
			stopIntent = new Intent("jp.ne.talsalin.mail.provider.PREINSTALL_REGROUP_THREAD_STOP");
		} else {
			stopIntent = new Intent("jp.ne.talsalin.mail.provider.PREINSTALL_COPY_OLD_DATA_STOP");
		}
		activity.sendBroadcast(stopIntent);
	}

}

/*
 * Checks airplane mode at click time. If it is on, the activity starts its regroup flow; if it is
 * off, dialog 11 is shown instead.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

import jp.ne.talsalin.mail.util.MessageUtil;

class ClickPermissionCheckListener implements DialogInterface.OnClickListener {

	final MessageMainActivity activity;

	ClickPermissionCheckListener(MessageMainActivity a) {
		activity = a;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (MessageUtil.isAirplaneModeOn(activity.getApplicationContext())) {
			activity.startRegroupFlow();
		} else {
			activity.showDialog(11);
		}
	}

}

/*
 * Closes dialog 8, sets pendingRegroupConfirm and opens the airplane mode settings. The flag is
 * raised before the activity is left.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

class ClickDismiss8StartListener implements DialogInterface.OnClickListener {

	final MessageMainActivity activity;

	ClickDismiss8StartListener(MessageMainActivity a) {
		activity = a;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.dismissDialog(8);
		activity.pendingRegroupConfirm = true;
		activity.openAirplaneModeSettings();
	}

}

/*
 * Clears pendingDialogId to -1, closes dialog 12, calls beginMigration and then opens the airplane
 * mode settings, in that order.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

class ClickDismiss12ResetListener implements DialogInterface.OnClickListener {

	final MessageMainActivity activity;

	ClickDismiss12ResetListener(MessageMainActivity a) {
		activity = a;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.pendingDialogId = -1;
		activity.dismissDialog(12);
		activity.beginMigration();
		activity.openAirplaneModeSettings();
	 }

}

/*
 * Clears pendingDialogId, closes dialog 9 and continues after migration, then opens the airplane
 * mode settings as the last step.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

class ClickDismiss9RefreshListener implements DialogInterface.OnClickListener {

	final MessageMainActivity activity;

	ClickDismiss9RefreshListener(MessageMainActivity a) {
		activity = a;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.pendingDialogId = -1;
		activity.dismissDialog(9);
		activity.continueAfterMigration();
		activity.openAirplaneModeSettings();
	}

}

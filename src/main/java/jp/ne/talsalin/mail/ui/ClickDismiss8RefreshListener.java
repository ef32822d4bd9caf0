/*
 * Closes dialog 8 and calls continueAfterMigration, leaving pendingDialogId untouched and opening
 * no settings screen.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

class ClickDismiss8RefreshListener implements DialogInterface.OnClickListener {

	final MessageMainActivity activity;

	ClickDismiss8RefreshListener(MessageMainActivity a) {
		activity = a;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.dismissDialog(8);
		activity.continueAfterMigration();
	}

}

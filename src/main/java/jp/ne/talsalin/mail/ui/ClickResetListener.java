/*
 * Calls continueAfterMigration first and only then clears pendingDialogId to -1, the reverse order
 * of the dialog 9 handlers.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

class ClickResetListener implements DialogInterface.OnClickListener {

	final MessageMainActivity activity;

	ClickResetListener(MessageMainActivity a) {
		activity = a;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.continueAfterMigration();
		activity.pendingDialogId = -1;
	}

}

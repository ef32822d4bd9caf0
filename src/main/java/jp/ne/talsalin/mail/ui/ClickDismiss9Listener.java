/*
 * Clears pendingDialogId, which the insert handler set to 9 when showing this dialog. Then closes
 * dialog 9 and continues after migration.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

class ClickDismiss9Listener implements DialogInterface.OnClickListener {

	final MessageMainActivity activity;

	ClickDismiss9Listener(MessageMainActivity a) {
		activity = a;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.pendingDialogId = -1;
		activity.dismissDialog(9);
		activity.continueAfterMigration();
	}

}

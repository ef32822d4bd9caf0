/*
 * Moves the activity on with continueAfterMigration and then broadcasts the copy-stop action.
 * StopOnPermissionReceiver sends the same action when no regroup dialog is showing.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;
import android.content.Intent;

class ClickStopCopyListener implements DialogInterface.OnClickListener {

	final MessageMainActivity activity;

	ClickStopCopyListener(MessageMainActivity a) {
		activity = a;
	 }

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.continueAfterMigration();
		Intent stopCopyIntent = new Intent("jp.ne.talsalin.mail.provider.PREINSTALL_COPY_OLD_DATA_STOP");
		activity.sendBroadcast(stopCopyIntent);
	}

}

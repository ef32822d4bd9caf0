/*
 * Closes dialog 7 and asks the activity to show the migration progress dialog in its place.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

class ClickDismiss7Listener implements DialogInterface.OnClickListener {

	final MessageMainActivity activity;

	ClickDismiss7Listener(MessageMainActivity a) {
		activity = a;
	 }

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.dismissDialog(7);
		activity.showMigrateProgress();
	}

}

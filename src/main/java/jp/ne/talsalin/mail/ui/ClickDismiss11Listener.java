/*
 * Closes dialog 11 and raises pendingAirplaneCheck before opening the airplane mode settings, so
 * the flag is already set when the activity resumes.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

class ClickDismiss11Listener implements DialogInterface.OnClickListener {

	final MessageMainActivity activity;

	ClickDismiss11Listener(MessageMainActivity a) {
		activity = a;
	 }

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.dismissDialog(11);
		activity.pendingAirplaneCheck = true;
		activity.openAirplaneModeSettings();
	 }

}

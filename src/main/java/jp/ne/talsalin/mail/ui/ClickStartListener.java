/*
 * Button handler that calls the activity's beginMigration, with no dialog dismissal or change to
 * pending state.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

class ClickStartListener implements DialogInterface.OnClickListener {

	final MessageMainActivity activity;

	ClickStartListener(MessageMainActivity a) {
		activity = a;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.beginMigration();
	}

}

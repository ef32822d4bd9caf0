/*
 * Whatever button it is bound to, calls the activity's continueAfterMigration and nothing else.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

class ClickRefreshListener implements DialogInterface.OnClickListener {

	final MessageMainActivity activity;

	ClickRefreshListener(MessageMainActivity a) {
		activity = a;
	}

	@Override
	public void onClick(DialogInterface di, int which) {
		activity.continueAfterMigration();
	}

}

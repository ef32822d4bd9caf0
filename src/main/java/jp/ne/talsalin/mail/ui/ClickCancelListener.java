/*
 * Dialog button handler that, whichever button it is bound to, returns the activity to its main
 * list.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

class ClickCancelListener implements DialogInterface.OnClickListener {

	final MessageMainActivity activity;

	ClickCancelListener(MessageMainActivity a) {
		activity = a;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.finishToMainList();
	}

}

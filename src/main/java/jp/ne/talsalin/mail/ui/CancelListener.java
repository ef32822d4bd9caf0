/*
 * When the dialog it is attached to is cancelled, for example by a back press, returns the
 * activity to its main list.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

class CancelListener implements DialogInterface.OnCancelListener {

	final MessageMainActivity activity;

	CancelListener(MessageMainActivity a) {
		activity = a;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		activity.finishToMainList();
	}

}

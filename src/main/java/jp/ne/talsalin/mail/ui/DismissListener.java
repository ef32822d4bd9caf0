/*
 * When the dialog it is attached to is dismissed for any reason, calls updateVersionAndContinue on
 * the activity.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

/**
 * ダイアログ消滅時の処理
 * 
 */
class DismissListener implements DialogInterface.OnDismissListener {

	final MessageMainActivity activity;

	DismissListener(MessageMainActivity a) {
		activity = a;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		activity.updateVersionAndContinue();
	}
}

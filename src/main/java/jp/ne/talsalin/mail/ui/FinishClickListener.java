/*
 * Sets RESULT_CANCELED before finish, so a caller that started the activity for a result receives
 * a cancellation.
 */
package jp.ne.talsalin.mail.ui;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * アクティビティを終了する
 * 
 */
class FinishClickListener implements DialogInterface.OnClickListener {

	final MessageMainActivity activity;

	FinishClickListener(MessageMainActivity a) {
		activity = a;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.setResult(Activity.RESULT_CANCELED);
		activity.finish();
	}
}

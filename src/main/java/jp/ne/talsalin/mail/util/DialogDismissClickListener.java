/*
 * Handles a view click by running the given action and then dismissing the dialog, so the action
 * runs before dismiss is called.
 */
package jp.ne.talsalin.mail.util;

import android.app.Dialog;
import android.view.View;

final class DialogDismissClickListener implements View.OnClickListener {
	final Runnable action;

	final Dialog dialog;

	DialogDismissClickListener(Runnable action, Dialog dialog) {
		this.action = action;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		this.action.run();
		this.dialog.dismiss();
	}
}

/*
 * Implements LinkOptionListener so that selecting any link option closes the given dialog.
 */
package jp.ne.talsalin.mail.util;

import android.app.Dialog;

import jp.ne.talsalin.mail.ui.LinkOptionListener;

final class DialogDismissCallback implements LinkOptionListener {
	final Dialog dialog;
	
	DialogDismissCallback(Dialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onOptionSelected() {
		dialog.dismiss();
	}
}

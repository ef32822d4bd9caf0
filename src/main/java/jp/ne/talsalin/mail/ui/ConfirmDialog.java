/*
 * Alert dialog preset as a non-cancelable confirmation with the confirm title and info icon.
 */
package jp.ne.talsalin.mail.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.view.KeyEvent;

import jp.ne.talsalin.mail.R;

class ConfirmDialog extends AlertDialog {

	protected ConfirmDialog(Context context) {
		super(context);
		setCancelable(false);
		setTitle(R.string.confirm);
		setIcon(android.R.drawable.ic_dialog_info);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true for the search key, on both key down and key up, consumes it so the
		// default handling never sees it.
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

}

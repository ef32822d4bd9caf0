/*
 * Progress dialog that returns true for the search key on key down and key up, consuming it. All
 * other keys go to the usual handling.
 */
package jp.ne.talsalin.mail.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.KeyEvent;

/**
 * 検索キーを無視するプログレスダイアログ
 * 
 */
class KeyIgnoringProgressDialog extends ProgressDialog {

	public KeyIgnoringProgressDialog(Context context) {
		super(context);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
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

/*
 * Handles a dialog button by storing the spam confirm-dialog setting as false only when the given
 * checkbox is ticked. The optional callback runs whether or not the box is ticked.
 */
package jp.ne.talsalin.mail.util;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.CheckBox;

import jp.ne.talsalin.mail.settings.MailSettings;

final class SpamBoxPrefClickListener implements DialogInterface.OnClickListener {
	final CheckBox checkBox;
	final Context context;
	final Runnable callback;

	SpamBoxPrefClickListener(CheckBox checkbox, Context context, Runnable cb) {
		this.checkBox = checkbox;
		this.context = context;
		this.callback = cb;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The checkbox state is read when the button is clicked, not when the listener is built.
		if (checkBox.isChecked()) {
			final MailSettings setting = new MailSettings(context);
			setting.setSpamConfirmDialog(false);
		}
		if (callback != null) {
			callback.run();
		}
	}
}

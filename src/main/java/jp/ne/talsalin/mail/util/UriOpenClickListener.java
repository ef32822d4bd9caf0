/*
 * Passes the stored context, uri and flag to MessageUtil.sendSpamReport when a dialog button is
 * clicked.
 */
package jp.ne.talsalin.mail.util;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;

final class UriOpenClickListener implements DialogInterface.OnClickListener {

	final Context context;

	final Uri uri;
	
	final boolean flag;
	

	UriOpenClickListener(Context context, Uri uri, boolean flag) {
		this.context = context;
		this.uri = uri;
		this.flag = flag;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The dialog and the pressed button are ignored, so every button does the same.
		MessageUtil.sendSpamReport(context, uri, flag);
	}
}

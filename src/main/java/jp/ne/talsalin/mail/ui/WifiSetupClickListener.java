/*
 * Replaces dialog 2 with dialog 3, then branches on mobile network availability. With a network,
 * it watches MailUris.CONTENT_URI and its descendants through the activity's wifiSetupObserver and
 * starts subscriber auth. Without one, it shows dialog 13 with wifi_account_set_up_state set to 5.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;
import android.os.Bundle;

import jp.ne.talsalin.mail.provider.MailUris;
import jp.ne.talsalin.mail.util.MailPrefs;
import jp.ne.talsalin.mail.util.MessageUtil;

/**
 * Wi-Fi アカウント設定の開始処理
 * 
 */
class WifiSetupClickListener implements DialogInterface.OnClickListener {

	final MessageMainActivity activity;

	WifiSetupClickListener(MessageMainActivity a) {
		activity = a;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.dismissDialog(2);
		activity.showDialog(3);
		if (MessageUtil.isMobileNetworkAvailable(activity)) {
			activity.getContentResolver().registerContentObserver(MailUris.CONTENT_URI, true, activity.wifiSetupObserver);
			MailPrefs.startSubscriberAuth(activity);
		} else {
			Bundle args = new Bundle();
			args.putInt("wifi_account_set_up_state", 5);
			activity.showDialog(13, args);
		}
	}
}

/*
 * Handles a dialog button that turns the spam folder on. It stores the spam confirm-dialog setting
 * as false and the spam folder setting as true, shows a short toast, and then runs the optional
 * callback.
 */
package jp.ne.talsalin.mail.util;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.settings.MailSettings;

/**
 * 迷惑メールフォルダを有効にするclicklistener
 */
final class EnableSpamBoxClickListener implements DialogInterface.OnClickListener {

  final Context context;
  final Runnable callback;

  EnableSpamBoxClickListener(Context context, Runnable cb) {
    this.context = context;
    this.callback = cb;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    MailSettings settings = new MailSettings(context);
    settings.setSpamConfirmDialog(false);
    settings.setSpamMailFolder(true);
    Toast.makeText(context, R.string.spam_box_enable_toast_message, Toast.LENGTH_SHORT).show();
    // The callback is optional; null skips it, and the settings and toast still take effect.
    if (callback != null) {
      callback.run();
    }
  }
}

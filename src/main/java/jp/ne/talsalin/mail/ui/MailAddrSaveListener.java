/*
 * On the dialog's button, trims the text from the activity's address field. It stores the result
 * through MessageUtil.saveLocalPhoneNumber and shows the same trimmed value as the preference
 * summary.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

import jp.ne.talsalin.mail.util.MessageUtil;

class MailAddrSaveListener implements DialogInterface.OnClickListener {
  final PreferenceMailAddrActivity activity;
  MailAddrSaveListener(PreferenceMailAddrActivity activity) {
    this.activity = activity;
  }
  @Override
  public void onClick(DialogInterface dialog, int which) {
    String csPhoneNumber = activity.mAddressEdit.getText().toString().trim();
    MessageUtil.saveLocalPhoneNumber(activity, csPhoneNumber);
    activity.mPhoneNumberPref.setSummary(csPhoneNumber);
  }
}

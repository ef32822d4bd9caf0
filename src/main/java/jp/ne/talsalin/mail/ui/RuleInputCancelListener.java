/*
 * When the dialog is cancelled, clears the sender editor and the picked sender state, the same
 * reset ResetRuleInputListener performs.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

class RuleInputCancelListener implements DialogInterface.OnCancelListener {
  final RuleListActivity activity;
  RuleInputCancelListener(RuleListActivity activity) {
    this.activity = activity;
  }
  @Override
  public void onCancel(DialogInterface dialog) {
    activity.senderEditor.setText("");
    activity.senderSelected = false;
    activity.sender = null;
  }
}

/*
 * On the dialog button, clears the sender editor and forgets any picked sender, so the next rule
 * entry starts empty.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;

class ResetRuleInputListener implements DialogInterface.OnClickListener {
  final RuleListActivity activity;
  ResetRuleInputListener(RuleListActivity activity) {
    this.activity = activity;
  }
  @Override
  public void onClick(DialogInterface dialog, int which) {
    activity.senderEditor.setText("");
    activity.senderSelected = false;
    activity.sender = null;
  }
}

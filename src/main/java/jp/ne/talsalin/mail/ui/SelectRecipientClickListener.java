/*
 * Opens the recipient picker in single-choice mode with no email restriction. The result comes
 * back to the rule activity under request code 0.
 */
package jp.ne.talsalin.mail.ui;

import android.content.Intent;
import android.view.View;

class SelectRecipientClickListener implements View.OnClickListener {
  final RuleListActivity activity;
  SelectRecipientClickListener(RuleListActivity activity) {
    this.activity = activity;
  }
  @Override
  public void onClick(View v) {
    Intent intent = new Intent(activity, SelectRecipientTabsActivity.class);
    intent.putExtra("single_choice", true);
    activity.startActivityForResult(intent, 0);
  }
}

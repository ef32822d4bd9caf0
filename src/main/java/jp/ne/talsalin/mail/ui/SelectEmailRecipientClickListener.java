/*
 * Opens the recipient picker in single-choice, email-only mode. The result returns to the rule
 * activity with request code 1, which keeps it apart from code 0, used by the unrestricted picker.
 */
package jp.ne.talsalin.mail.ui;

import android.content.Intent;
import android.view.View;

class SelectEmailRecipientClickListener implements View.OnClickListener {
  final RuleListActivity activity;
  SelectEmailRecipientClickListener(RuleListActivity activity) {
    this.activity = activity;
  }
  @Override
  public void onClick(View v) {
    Intent intent = new Intent(activity, SelectRecipientTabsActivity.class);
    intent.putExtra("single_choice", true);
    intent.putExtra("email_only", true);
    activity.startActivityForResult(intent, 1);
  }
}

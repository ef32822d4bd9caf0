/*
 * Turns the sender typed or picked in the rule dialog into a sender rule for the activity's
 * current folder and adds it to the rule list. When the sender comes out empty, it shows a short
 * error toast instead.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Toast;

import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.rule.SenderRule;

class AddRuleConfirmListener implements DialogInterface.OnClickListener {
  final RuleListActivity activity;
  AddRuleConfirmListener(RuleListActivity activity) {
    this.activity = activity;
  }
  @Override
  public void onClick(DialogInterface dialog, int which) {
    String sender;
    // When the sender came from the picker, the editor text goes through extractAddress. Typed
    // text is used as it stands.
    if (activity.senderSelected) {
      sender = activity.extractAddress(activity.senderEditor
          .getText().toString());
    } else {
      sender = activity.senderEditor.getText().toString();
    }
    if (TextUtils.isEmpty(sender)) {
      Toast.makeText(activity, R.string.add_rule_invalid, Toast.LENGTH_SHORT)
          .show();
    } else {
      SenderRule rule = new SenderRule(-1L, 0, activity.folderId, sender);
      activity.adapter.addRule(rule);
      activity.senderEditor.setText("");
    }
    // Selection state is cleared on both paths, so the next entry starts out as typed text.
    activity.senderSelected = false;
    activity.sender = null;
  }
}

/*
 * Adds a subject rule for the activity's current folder from the subject editor text when the
 * dialog button is clicked, or shows a short error toast when the text is empty.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.Toast;

import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.rule.SubjectRule;

class AddRuleDialogListener implements DialogInterface.OnClickListener {
  final RuleListActivity activity;
  AddRuleDialogListener(RuleListActivity activity) {
    this.activity = activity;
  }
  @Override
  public void onClick(DialogInterface dialog, int which) {
    String subject = activity.subjectEditor.getText().toString();
    // TextUtils.isEmpty rejects only null and zero-length text, so whitespace-only text still
    // becomes a rule.
    if (TextUtils.isEmpty(subject)) {
      Toast.makeText(activity, R.string.add_rule_invalid, Toast.LENGTH_SHORT)
          .show();
    } else {
      SubjectRule rule = new SubjectRule(-1L, 0, activity.folderId, subject);
      activity.adapter.addRule(rule);
      activity.subjectEditor.setText("");
    }
  }
}

/*
 * Handles the positive button of the add-rule dialog. It reads the typed domain from the
 * activity's editor. If the activity accepts the domain, it adds a new rule for the current folder
 * to the adapter; otherwise it shows an invalid-rule toast.
 */
package jp.ne.talsalin.mail.ui;

import android.content.DialogInterface;
import android.widget.Toast;

import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.rule.DomainRule;

class AddRuleClickListener implements
        android.content.DialogInterface.OnClickListener {
    final RuleListActivity activity;

    AddRuleClickListener(RuleListActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which) {
        String domain = activity.domainEditor.getText().toString();
        if (activity.isDomainRule(domain)) {
            // The id -1 marks the rule as not yet stored, so RuleListAdapter.save inserts it.
            DomainRule rule = new DomainRule(-1L,
                    activity.folderId, domain);
            activity.adapter.addRule(rule);
        } else {
            Toast.makeText(activity, R.string.add_rule_invalid,
                    Toast.LENGTH_SHORT).show();
        }
        // Runs whether or not a rule was added.
        activity.presetDomainPrefix();
    }
}

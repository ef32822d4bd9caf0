/*
 * Receives async query results for the rule list. Results for token 0 are appended to the
 * activity's adapter, and the cursor is closed afterwards even if loading throws. Other tokens are
 * not handled.
 */
package jp.ne.talsalin.mail.ui;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;

final class RuleQueryHandler extends AsyncQueryHandler {
    final RuleListActivity activity;

    public RuleQueryHandler(RuleListActivity activity,
            ContentResolver cr) {
        super(cr);
        this.activity = activity;
    }

    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor c) {
        if (token == 0) {
            try {
                activity.adapter.loadRules(c);
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
    }
}

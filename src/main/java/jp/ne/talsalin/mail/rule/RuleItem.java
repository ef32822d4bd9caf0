package jp.ne.talsalin.mail.rule;

import android.content.ContentValues;
import android.view.View;
import android.widget.TextView;

import jp.ne.talsalin.mail.R;
import jp.ne.talsalin.mail.model.MailMessage;

/**
 * A rule that sorts incoming messages into a folder (one row of the Rules table).
 */
public abstract class RuleItem {
    /**
     * This is not final because addRule writes the provider's row id here after the insert.
     */
    long id;
    final int type;
    final long folderId;

    RuleItem(long id, int type, long folderId) {
        this.id = id;
        this.type = type;
        this.folderId = folderId;
    }

    /** The row id, or -1 while the rule is not saved. */
    public long getId() {
        return id;
    }

    /**
     * This is the text that bindView shows in the rule_content view.
     */
    abstract String getContent();

    abstract boolean matches(MailMessage message);

    public void bindView(View view) {
        ((TextView) view.findViewById(R.id.rule_content)).setText(getContent());
    }

    public ContentValues toContentValues() {
        // The capacity of 3 covers type, folderId and the one column each subclass adds.
        ContentValues values = new ContentValues(3);
        values.put("ruler_type", type);
        values.put("ruler_folderId", folderId);
        return values;
    }
}

package jp.ne.talsalin.mail.rule;

import android.content.ContentValues;

import jp.ne.talsalin.mail.model.MailMessage;

/**
 * Matches mail whose subject contains the given text.
 */
public class SubjectRule extends RuleItem {
    private final String subject;

    /** The type argument differs between callers (0, 1 or a message type); a subject rule is always stored as type 1. */
    public SubjectRule(long id, int type, long folderId, String subject) {
        // The type argument is ignored, so createRule's 1 and any other caller's value all store
        // 1.
        super(id, 1, folderId);
        this.subject = subject;
    }

    @Override
    String getContent() {
        return subject;
    }

    @Override
    boolean matches(MailMessage message) {
        // Only messages of type 1 are checked. The match is case-sensitive, and an empty rule
        // subject matches every such message that has a subject.
        return message.messageType == 1 && message.subject != null && subject != null
                && message.subject.contains(subject);
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = super.toContentValues();
        values.put("ruler_subject", subject);
        return values;
    }
}

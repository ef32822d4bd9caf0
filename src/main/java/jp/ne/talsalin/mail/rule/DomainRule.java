/*
 * Routes a message by the ending of its sender address, compared case-insensitively with the
 * stored text. That text is saved and read back as the rule_recipients_address column under type
 * 2.
 */
package jp.ne.talsalin.mail.rule;

import android.content.ContentValues;

import jp.ne.talsalin.mail.model.MailMessage;

/**
 * Matches the domain ("@example.jp") of the sender's e-mail address.
 */
public class DomainRule extends RuleItem {
    private final String domain;

    public DomainRule(long id, long folderId, String domain) {
        super(id, 2, folderId);
        this.domain = domain;
    }

    @Override
    String getContent() {
        return domain;
    }

    @Override
    boolean matches(MailMessage message) {
        String sender = message.from == null ? null : message.from.address;
        return sender != null && domain != null
                && sender.regionMatches(true, sender.length() - domain.length(), domain, 0, domain.length());
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = super.toContentValues();
        values.put("rule_recipients_address", domain);
        return values;
    }
}

/*
 * Matches a message whose sender equals the stored address, comparing values that look like phone
 * numbers as numbers and everything else as case-insensitive text.
 */
package jp.ne.talsalin.mail.rule;

import android.content.ContentValues;
import android.telephony.PhoneNumberUtils;

import jp.ne.talsalin.mail.model.MailMessage;

/**
 * Matches the sender address: an e-mail address exactly, a phone number as a number.
 */
public class SenderRule extends RuleItem {
    private final String address;

    public SenderRule(long id, int type, long folderId, String address) {
        super(id, type, folderId);
        this.address = address;
    }

    @Override
    String getContent() {
        return address;
    }

    @Override
    boolean matches(MailMessage message) {
        String sender = message.from == null ? null : message.from.address;
        if (sender == null || address == null) {
            return false;
        }
        if (address.indexOf('@') < 0 && PhoneNumberUtils.isWellFormedSmsAddress(address)) {
            return PhoneNumberUtils.compare(address, sender);
        }
        return address.equalsIgnoreCase(sender);
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = super.toContentValues();
        values.put("rule_recipients_address", address);
        return values;
    }
}

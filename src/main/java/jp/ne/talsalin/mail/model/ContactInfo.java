/*
 * Models one address row of a message and moves it between its parsed form, provider rows and
 * content values. The static queries read a message's rows in address_type order and turn each
 * into a ContactInfo. encodeAddresses builds unsaved entries from raw address strings; the message
 * that owns them later sets their message id and type when it inserts them.
 */
package jp.ne.talsalin.mail.model;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.telephony.PhoneNumberUtils;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;

import java.util.ArrayList;

import jp.ne.talsalin.mail.data.ContentQueryHelper;
import jp.ne.talsalin.mail.provider.AddressContract;
import jp.ne.talsalin.mail.util.PhoneUtils;

/**
 * One address of a message (an Address row joined with its CanonicalAddress).
 * type is the address_type: 0 from, 1 to, 2 cc, 3 bcc.
 */
public class ContactInfo {
    /**
     * Filled only from a cursor; toContentValues leaves it out, so the provider assigns it on
     * insert.
     */
    public long id;
    public long messageId;
    public int type;
    public String address;
    public String displayName;

    public void setAddress(String address) {
        // When PhoneUtils accepts the text as a phone number, its separators are stripped, so
        // "090-1234-5678" is stored as "09012345678". Any other text, such as a mail address, is
        // kept as given.
        if (PhoneUtils.isValidPhoneNumber(address)) {
            address = PhoneNumberUtils.stripSeparators(address);
        }
        this.address = address;
    }

    /** Splits "Name &lt;address&gt;" into displayName and address. */
    public void parse(String text) {
        Rfc822Token[] tokens = Rfc822Tokenizer.tokenize(text);
        // Only the first token is used, and any further addresses in the text are dropped. When
        // the tokenizer finds none, the raw text becomes the address and displayName keeps its old
        // value.
        if (tokens.length > 0) {
            displayName = tokens[0].getName();
            setAddress(tokens[0].getAddress());
        } else {
            setAddress(text);
        }
    }

    public ContentValues toContentValues() {
        // The id is left out: on insert the provider assigns it, and on update the row uri already
        // identifies it.
        ContentValues values = new ContentValues(4);
        values.put("msg_id", messageId);
        values.put("address", address);
        values.put("display_name", displayName);
        values.put("address_type", type);
        return values;
    }

    public void loadFromCursor(Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        messageId = cursor.getLong(cursor.getColumnIndexOrThrow("msg_id"));
        type = cursor.getInt(cursor.getColumnIndexOrThrow("address_type"));
        address = cursor.getString(cursor.getColumnIndexOrThrow("address"));
        displayName = cursor.getString(cursor.getColumnIndexOrThrow("display_name"));
    }

    public static ContactInfo[] loadForMessage(Context context, long messageId) {
        return query(context, messageId, null);
    }

    /** The to (0), cc (1) or bcc (2) recipients of a message. */
    public static ContactInfo[] lookup(Context context, long messageId, int recipientKind) {
        // Shifts the recipient kind by one onto address_type, so cc (1) selects address_type=2.
        return query(context, messageId, "address_type=" + (recipientKind + 1));
    }

    /** The sender of a message, or its first recipient when it has no sender row; null if none. */
    public static ContactInfo findByMessageId(Context context, long messageId) {
        ContactInfo[] contacts = query(context, messageId, null);
        // Relies on query sorting by address_type, so a sender row (type 0) comes first whenever
        // there is one.
        return contacts.length > 0 ? contacts[0] : null;
    }

    /**
     * Every entry gets the same type, and each element must be a String or the cast fails. A null
     * list gives an empty result.
     */
    public static ArrayList encodeAddresses(ArrayList addresses, int type) {
        ArrayList result = new ArrayList();
        if (addresses != null) {
            for (Object address : addresses) {
                ContactInfo contact = new ContactInfo();
                contact.type = type;
                contact.parse((String) address);
                result.add(contact);
            }
        }
        return result;
    }

    private static ContactInfo[] query(Context context, long messageId, String selection) {
        ArrayList result = new ArrayList();
        Cursor cursor = ContentQueryHelper.query(context, context.getContentResolver(),
                ContentUris.withAppendedId(AddressContract.messageAddressUri, messageId),
                AddressContract.PROJECTION, selection, null, "address_type");
        // A null cursor yields an empty array rather than null.
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    ContactInfo contact = new ContactInfo();
                    contact.loadFromCursor(cursor);
                    result.add(contact);
                }
            } finally {
                cursor.close();
            }
        }
        return (ContactInfo[]) result.toArray(new ContactInfo[result.size()]);
    }
}

/*
 * List of recipients that joins each one's display name (the name, or else the address) with a
 * separator; an empty list gives "".
 */
package jp.ne.talsalin.mail.draft;

import java.util.ArrayList;

public class AddressList extends ArrayList<RecipientAddress> {
    public String join(String separator) {
        StringBuilder sb = new StringBuilder();
        for (RecipientAddress recipient : this) {
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(recipient.getDisplayName());
        }
        return sb.toString();
    }
}

/*
 * Exposes the message URI under another name; it is the same object as MessageContract.messageUri.
 */
package jp.ne.talsalin.mail.provider;

import android.net.Uri;

public final class MailContract {
	public static final Uri MESSAGES_URI = MessageContract.messageUri;
}

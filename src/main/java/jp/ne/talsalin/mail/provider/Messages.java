/*
 * Aliases MessageContract.messageUri as messageUri on this class.
 */
package jp.ne.talsalin.mail.provider;

import android.net.Uri;

public final class Messages {
	public static final Uri messageUri = MessageContract.messageUri;
}

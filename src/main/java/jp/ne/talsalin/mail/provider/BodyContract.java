/*
 * Gives the Body table's URI and projection; MessageBody.load reads these columns by name, so
 * their order matters only to index-based readers.
 */
package jp.ne.talsalin.mail.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class BodyContract {
	public static final Uri CONTENT_URI = Uri.parse(MessageUris.baseUri + "/body");
	public static final Uri contentUri = CONTENT_URI;

	public static final String[] PROJECTION = {
		BaseColumns._ID,
		"body_messageKey",
		"htmlContent",
		"textContent",
		"htmlReply",
		"textReply",
		"sourceMessageKey",
		"introText"
	};
}

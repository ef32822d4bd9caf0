package jp.ne.talsalin.mail.provider;

import android.net.Uri;

/**
 * Transaction status records (type, status, content_id, progress, max_progress)
 */
public final class MailUris {
	public static final Uri CONTENT_URI = Uri.parse(MessageUris.baseUri + "/task");
	/**
	 * contentUri, queryUri and statusUri all equal CONTENT_URI.
	 */
	public static final Uri contentUri = CONTENT_URI;
	public static final Uri queryUri = CONTENT_URI;
	public static final Uri statusUri = CONTENT_URI;
}

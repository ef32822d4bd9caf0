/*
 * Holds the provider's base URI string, from which the contracts shown build their URIs.
 */
package jp.ne.talsalin.mail.provider;

import android.net.Uri;

public class MessageUris {
	public static final String baseUri = "content://decoremail";
	public static final Uri contentUri = Uri.parse(baseUri);
}

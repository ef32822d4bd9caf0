/*
 * Holds the CanonicalAddress table URI, built from the provider base URI.
 */
package jp.ne.talsalin.mail.provider;

import android.net.Uri;

public final class ContactContract {
	public static final Uri contentUri = Uri.parse(MessageUris.baseUri + "/CanonicalAddress");
}

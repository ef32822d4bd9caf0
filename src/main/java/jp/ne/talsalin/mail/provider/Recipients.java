/*
 * Aliases ContactContract's CanonicalAddress URI as contactUri.
 */
package jp.ne.talsalin.mail.provider;

import android.net.Uri;

public final class Recipients {
	public static final Uri contactUri = ContactContract.contentUri;
}

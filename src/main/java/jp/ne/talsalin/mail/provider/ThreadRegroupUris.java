/*
 * Builds the thread URI and the separate regroup_thread URI from the provider base URI; contentUri
 * aliases CONTENT_URI.
 */
package jp.ne.talsalin.mail.provider;

import android.net.Uri;

public final class ThreadRegroupUris {
	public static final Uri CONTENT_URI = Uri.parse(MessageUris.baseUri + "/thread");
	public static final Uri contentUri = CONTENT_URI;
	public static final Uri regroupUri = Uri.parse(MessageUris.baseUri + "/regroup_thread");
}

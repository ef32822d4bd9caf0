/*
 * Aliases the task URI from MailUris as contentUri.
 */
package jp.ne.talsalin.mail.provider;

import android.net.Uri;

public final class Tasks {
	public static final Uri contentUri = MailUris.CONTENT_URI;
}

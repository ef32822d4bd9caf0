/*
 * Provides the recent-recipients URI and a projection of _ID followed by the three
 * RecentRecipientColumns names, with CONTENT_URI and projection as alias fields.
 */
package jp.ne.talsalin.mail.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class RecentRecipientContract implements RecentRecipientColumns {
	public static final Uri recentRecipientsUri = Uri.parse(MessageUris.baseUri + "/recent-recipients");
	public static final Uri CONTENT_URI = recentRecipientsUri;
	public static final String[] recentRecipientColumns = {
		BaseColumns._ID,
		RecentRecipientColumns.PHONE_NUMBER,
		RecentRecipientColumns.LAST_USED_TIME,
		RecentRecipientColumns.TYPE};
	/**
	 * Holds the same array object as recentRecipientColumns, not a copy.
	 */
	public static final String[] projection = recentRecipientColumns;
}

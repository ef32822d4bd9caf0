/*
 * Exposes the recent-pictograms content URI, built by appending a path to MessageUris.baseUri.
 */
package jp.ne.talsalin.mail.provider;

import android.net.Uri;

/**
 * 最近使用した絵文字関連のCONTARCT
 */
public final class RecentPictogramContract implements RecentPictogramColumns {
	public static final Uri recentPictogramsUri = Uri
			.parse(MessageUris.baseUri + "/recent-pictograms");
}

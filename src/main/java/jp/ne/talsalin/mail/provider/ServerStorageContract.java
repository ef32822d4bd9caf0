/*
 * Provides the server-storage URI and a projection that lists _ID followed by the disk usage, disk
 * quota, mailbox counts and timestamp columns of ServerStorageColumns, in that order.
 */
package jp.ne.talsalin.mail.provider;

import android.net.Uri;

/**
 * サーバーストレージ・メールボックスストレージ関連のCONTRACT
 */
public final class ServerStorageContract implements ServerStorageColumns {
	public static final Uri serverStorageUri = Uri
			.parse(MessageUris.baseUri + "/server_storage");

	public static final String[] serverStorageColumns = {
		ServerStorageColumns._ID,
		ServerStorageColumns.DISK_USAGE,
		ServerStorageColumns.DISK_QUOTA,
		ServerStorageColumns.MAILBOX_ACTUAL,
		ServerStorageColumns.MAILBOX_MAX,
		ServerStorageColumns.TIME_STAMP
	};
}

package jp.ne.talsalin.mail.provider;

import android.provider.BaseColumns;

/**
 * サーバーストレージ・メールボックスストレージ関連のインターフェース
 */
public interface ServerStorageColumns extends BaseColumns {

	/** サーバーストレージ使用量 */
	public static final String DISK_USAGE = "used_storage";

	/** サーバーストレージ総容量 */
	public static final String DISK_QUOTA = "total_storage";

	/** メールボックス使用通数 */
	public static final String MAILBOX_ACTUAL = "actual_mails";

	/** メールボックス総通数 */
	public static final String MAILBOX_MAX = "max_mails";

	/** タイムスタンプ */
	public static final String TIME_STAMP = "time_stamp";
}

/*
 * Gathers the message provider's content URIs, its column projections and its priority conversions
 * in one final class. Each URI is a path appended to baseUri, inherited from MessageUris, and the
 * arrays reuse the MessageColumns name constants. The three static priority methods share one
 * scale where 1 is high, 3 normal and 5 low.
 */
package jp.ne.talsalin.mail.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class MessageContract extends MessageUris implements
		MessageColumns {
	public static final Uri messageUri = Uri.parse(baseUri + "/message");
	/**
	 * CONTENT_URI and MESSAGE_URI are aliases of messageUri, so all three refer to the same Uri
	 * object.
	 */
	public static final Uri CONTENT_URI = messageUri;
	public static final Uri MESSAGE_URI = messageUri;
	public static final Uri smsUri = Uri.parse(baseUri + "/sms");
	public static final Uri queuedSmsUri = Uri.parse(baseUri + "/sms/queued");
	public static final Uri firstQueuedSmsUri = Uri.parse(baseUri + "/sms/queued/first");
	public static final Uri folderUri = Uri.parse(baseUri + "/message/folder");
	public static final Uri messageListUri = Uri.parse(baseUri + "/message_list");
	public static final Uri migrateDatabaseUri = Uri.parse(baseUri + "/migrate_database");
	public static final Uri restoreMessagesUri = Uri.parse(baseUri + "/restore_messages");
	public static final Uri messageListForRuleUri = Uri.parse(baseUri + "/message_list_for_rule");
	public static final Uri threadUri = Uri.parse(baseUri + "/message_thread");

	/**
	 * Default projection for message rows; it omits ADDRESS and TEXT_CONTENT.
	 */
	public static final String[] messageColumns = {
		BaseColumns._ID,
		MessageColumns.DISPLAY_NAME,
		MessageColumns.TIME_STAMP,
		MessageColumns.SUBJECT,
		MessageColumns.FLAG_READ,
		MessageColumns.FLAG_LOADED,
		MessageColumns.FLAG_PRIORITY,
		MessageColumns.FLAG_ATTACHMENT,
		MessageColumns.MESSAGE_FLAGS,
		MessageColumns.SERVER_ID,
		MessageColumns.MESSAGE_ID,
		MessageColumns.FOLDER_ID,
		MessageColumns.SERVER_TIMESTAMP,
		MessageColumns.THREAD_ID,
		MessageColumns.LOCKED,
		MessageColumns.PROTOCOL,
		MessageColumns.REPLY_PATH_PRESENT,
		MessageColumns.SERVICE_CENTER,
		MessageColumns.SNIPPET,
		MessageColumns.STATUS,
		MessageColumns.MESSAGE_TYPE,
		MessageColumns.MESSAGE_TRANSACTION_ID,
		MessageColumns.FLAG_DELIVERY_REPORT,
		MessageColumns.NOTIFIED_NEW_ADDRESS,
		MessageColumns.RETRY_COUNT,
		MessageColumns.RETRY_AT
	};
	/**
	 * Both aliases point to the same array instance as messageColumns, so writing into any one of
	 * them changes all three.
	 */
	public static final String[] CONTENT_PROJECTION = messageColumns;
	public static final String[] PROJECTION = messageColumns;
	public static final String[] idColumns = {
		BaseColumns._ID
	};

	/**
	 * _ID is written as "Message._id" through MESSAGE_TABLE, the form SQL needs when another table
	 * in the same query also has an _id column.
	 */
	public static final String[] queuedColumns = {
		MESSAGE_TABLE + "." + MessageColumns._ID,
		MessageColumns.SERVICE_CENTER,
		MessageColumns.REPLY_PATH_PRESENT,
		MessageColumns.PROTOCOL,
		MessageColumns.FOLDER_ID,
		MessageColumns.FLAG_READ,
		MessageColumns.STATUS,
		MessageColumns.TIME_STAMP,
		MessageColumns.THREAD_ID,
		MessageColumns.SUBJECT,
		MessageColumns.FLAG_DELIVERY_REPORT,
		MessageColumns.TEXT_CONTENT,
		MessageColumns.ADDRESS,
		MessageColumns.RETRY_COUNT
	};

	public static final String[] threadSummaryColumns = {
		MessageColumns._ID,
		MessageColumns.SUBJECT,
		MessageColumns.ADDRESS,
		MessageColumns.FOLDER_ID,
		MessageColumns.THREAD_ID,
		MessageColumns.FLAG_READ
	};

	/**
	 * フラグの優先順位フラグの名称をフラグの数値に変換
	 */
	public static final int parsePriority(String name) {
		// Calling equals on the literal means a null name does not throw; null, "Normal" or any
		// other string falls through to 3, and matching is case-sensitive, so "high" also gives 3.
		if ("High".equals(name)) {
			return 1;
		} else if ("Low".equals(name)) {
			return 5;
		}
		return 3;
	}

	/**
	 * フラグの優先順位フラグの数値をフラグの名称に変換
	 */
	public static final String priorityName(int priority) {
	    String name;
	    // Folds the 1 to 5 scale into three names: 1 or 2 gives "High", 4 or 5 "Low", and 3 or any
	    // out-of-range value such as 0 or 9 gives "Normal".
	    switch (priority) {
	        case 1:
	        case 2:
	            name = "High";
	            break;
	        case 4:
	        case 5:
	            name = "Low";
	            break;
	        default:
	            name = "Normal";
	    }
	    return name;
	}

	/**
	 * 優先順位の数値を1・3・5のいずれかに丸める
	 */
	public static final int normalizePriority(int priority) {
		// Uses the same bands as priorityName, so for every int p this equals
		// parsePriority(priorityName(p)); for example 2 becomes 1, 4 becomes 5 and 7 becomes 3.
		switch (priority) {
		case 1:
		case 2:
			return 1;
		case 4:
		case 5:
			return 5;
		default:
			return 3;
		}
	}
}
